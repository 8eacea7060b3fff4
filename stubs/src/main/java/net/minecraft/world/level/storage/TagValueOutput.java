// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** A ValueOutput that writes into a compound tag (a value its codec cannot encode is left out). */
public class TagValueOutput implements ValueOutput {
    private final HolderLookup.Provider lookup;
    private final CompoundTag output;

    TagValueOutput(HolderLookup.Provider lookup, CompoundTag output) {
        this.lookup = lookup;
        this.output = output;
    }

    /**
     * The reporter argument is ignored, so a value its codec cannot encode is dropped with nothing
     * reported, unlike the game's TagValueOutput, which reports each encode failure to its
     * ProblemReporter.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(lookup, new CompoundTag());
    }

    static DynamicOps<Tag> ops(HolderLookup.Provider lookup) {
        return lookup == null ? NbtOps.INSTANCE : lookup.createSerializationContext(NbtOps.INSTANCE);
    }

    @Override public void putInt(String key, int value) { output.putInt(key, value); }

    @Override public void putLong(String key, long value) { output.putLong(key, value); }

    @Override public void putFloat(String key, float value) { output.putFloat(key, value); }

    @Override public void putDouble(String key, double value) { output.putDouble(key, value); }

    @Override public void putBoolean(String key, boolean value) { output.putBoolean(key, value); }

    @Override public void putString(String key, String value) { output.putString(key, value); }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        if (codec != null) codec.encodeStart(ops(lookup), value).result().ifPresent(tag -> output.put(key, tag));
    }

    @Override
    public <T> void store(MapCodec<T> codec, T value) {
        codec.codec().encodeStart(ops(lookup), value).result().flatMap(Tag::asCompound).ifPresent(output::merge);
    }

    @Override
    public void store(CompoundTag tag) { output.merge(tag); }

    @Override
    public void discard(String key) { output.remove(key); }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        return new TagValueOutput(lookup, child);
    }

    public CompoundTag buildResult() { return output; }
}
