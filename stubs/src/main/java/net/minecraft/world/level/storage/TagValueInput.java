// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** A ValueInput over values kept by key (see TagValueOutput). */
public class TagValueInput implements ValueInput {
    private final Map<String, Object> values;
    private final HolderLookup.Provider lookup;

    TagValueInput(Map<String, Object> values, HolderLookup.Provider lookup) {
        this.values = values;
        this.lookup = lookup;
    }

    /** A view of a saved compound; the stand-in reads no values out of the compound. */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(Map.of(), lookup);
    }

    private <T> T get(String key, Class<T> type, T fallback) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : fallback;
    }

    @Override public int getIntOr(String key, int fallback) { return get(key, Integer.class, fallback); }

    @Override public long getLongOr(String key, long fallback) { return get(key, Long.class, fallback); }

    @Override public float getFloatOr(String key, float fallback) { return get(key, Float.class, fallback); }

    @Override public double getDoubleOr(String key, double fallback) { return get(key, Double.class, fallback); }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return get(key, Boolean.class, fallback); }

    @Override public String getStringOr(String key, String fallback) { return get(key, String.class, fallback); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<T> read(String key, Codec<T> codec) {
        return Optional.ofNullable((T) values.get(key));
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) { return Optional.empty(); }

    @Override
    public Optional<ValueInput> child(String key) {
        return values.get(key) instanceof TagValueOutput child ? Optional.of(child.asInput()) : Optional.empty();
    }

    @Override
    public ValueInput childOrEmpty(String key) { return child(key).orElseGet(() -> new TagValueInput(Map.of(), lookup)); }

    @Override public Set<String> keySet() { return values.keySet(); }

    @Override public HolderLookup.Provider lookup() { return lookup; }
}
