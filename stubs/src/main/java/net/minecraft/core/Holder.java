// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core;

public interface Holder<T> {
    // --- added by the world stand-in (issue 9) until the owner's version lands; keep the owner's ---
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
