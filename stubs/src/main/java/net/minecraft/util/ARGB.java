// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util;

/** Packed 32-bit ARGB colors. */
public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int color(int red, int green, int blue) {
        return color(255, red, green, blue);
    }

    /** The RGB of {@code rgb} with the given alpha. */
    public static int color(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    public static int srgbLerp(float delta, int from, int to) {
        return color(lerp(delta, alpha(from), alpha(to)), lerp(delta, red(from), red(to)),
                lerp(delta, green(from), green(to)), lerp(delta, blue(from), blue(to)));
    }

    private static int lerp(float delta, int from, int to) {
        return Math.round(from + delta * (to - from));
    }
}
