// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
