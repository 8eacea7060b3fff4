// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/**
 * A ValueOutput that keeps what is written by key, as written (values stored through a codec are
 * kept as they are, not encoded), so a TagValueInput over the same values reads them back.
 */
public class TagValueOutput implements ValueOutput {
    final Map<String, Object> values = new LinkedHashMap<>();
    private final HolderLookup.Provider lookup;

    TagValueOutput(HolderLookup.Provider lookup) {
        this.lookup = lookup;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(lookup);
    }

    public static TagValueOutput createWithoutContext(ProblemReporter reporter) {
        return new TagValueOutput(null);
    }

    @Override public void putInt(String key, int value) { values.put(key, value); }

    @Override public void putLong(String key, long value) { values.put(key, value); }

    @Override public void putFloat(String key, float value) { values.put(key, value); }

    @Override public void putDouble(String key, double value) { values.put(key, value); }

    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }

    @Override public void putString(String key, String value) { values.put(key, value); }

    @Override public <T> void store(String key, Codec<T> codec, T value) { values.put(key, value); }

    @Override public void discard(String key) { values.remove(key); }

    @Override
    public ValueOutput child(String key) {
        TagValueOutput child = new TagValueOutput(lookup);
        values.put(key, child);
        return child;
    }

    /** Reads back what was written. */
    public ValueInput asInput() { return new TagValueInput(values, lookup); }

    /** The written values as a compound; the stand-in's compound carries none of them. */
    public CompoundTag buildResult() { return new CompoundTag(); }
}
