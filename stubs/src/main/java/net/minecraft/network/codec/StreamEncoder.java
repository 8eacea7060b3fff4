// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
