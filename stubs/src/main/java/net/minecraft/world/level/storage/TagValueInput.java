// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** A ValueInput over a compound tag. */
public class TagValueInput implements ValueInput {
    private final HolderLookup.Provider lookup;
    private final CompoundTag input;

    TagValueInput(HolderLookup.Provider lookup, CompoundTag input) {
        this.lookup = lookup;
        this.input = input;
    }

    /**
     * The reporter argument is ignored, so a value that fails to decode just reads as empty with
     * nothing reported, unlike the game's TagValueInput, which reports each decode failure to the
     * ProblemReporter it is given.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(lookup, tag);
    }

    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }

    @Override public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }

    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }

    @Override public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }

    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        if (codec == null || !input.contains(key)) return Optional.empty();
        return codec.parse(TagValueOutput.ops(lookup), input.get(key)).result();
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        return codec.codec().parse(TagValueOutput.ops(lookup), input).result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(tag -> new TagValueInput(lookup, tag));
    }

    @Override
    public ValueInput childOrEmpty(String key) { return new TagValueInput(lookup, input.getCompoundOrEmpty(key)); }

    @Override public Set<String> keySet() { return input.keySet(); }

    @Override public HolderLookup.Provider lookup() { return lookup; }
}
