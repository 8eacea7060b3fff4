// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util;

/** Small helpers. */
public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static long getEpochMillis() {
        return System.currentTimeMillis();
    }
}
