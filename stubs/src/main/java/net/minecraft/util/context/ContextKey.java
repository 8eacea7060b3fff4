// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util.context;

public class ContextKey<T> {
    // --- added by the world stand-in (issue 9) until the owner's version lands; keep the owner's ---
    public static <T> ContextKey<T> vanilla(String name) { return new ContextKey<>(); }
}
