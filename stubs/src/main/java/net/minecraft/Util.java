// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft;

/** Small helpers (older location). */
public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return net.minecraft.util.Util.getMillis();
    }
}
