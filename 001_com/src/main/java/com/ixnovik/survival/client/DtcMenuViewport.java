/*
 * Computes a uniform scale and a centred offset that fit a fixed logical layout into the window,
 * and converts coordinates between logical and window space in both directions. The static active
 * field holds the viewport currently drawing. The tooltip helpers read it, so code that knows only
 * logical positions can place tooltips in window space, and they pass values through unchanged
 * when no viewport is active.
 */
package com.ixnovik.survival.client;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jspecify.annotations.Nullable;

public record DtcMenuViewport(int width, int height, int logicalWidth, int logicalHeight,
        float scale, int left, int top) {
    private static @Nullable DtcMenuViewport active;

    public static DtcMenuViewport content(int width, int height) {
        // An 800 by 480 window gives 704 and 412, which clamp to 608 by 328. fit then picks scale
        // 1.1 and offsets 65 and 59.
        int logicalWidth = Math.clamp((int) (width * 0.88F), 416, 608);
        int logicalHeight = Math.clamp((int) (height * 0.86F), 232, 328);
        return fit(width, height, logicalWidth, logicalHeight);
    }

    public static DtcMenuViewport fit(int width, int height, int logicalWidth, int logicalHeight) {
        // Sizes are floored at 1 so a zero-sized window cannot produce a zero viewport.
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        // The scale never exceeds 1.1, but it may drop below 1 when the window is small, and the
        // offsets are never negative.
        float scale = Math.min(1.1F, Math.min(
                safeWidth * 0.88F / logicalWidth,
                safeHeight * 0.86F / logicalHeight));
        int scaledWidth = Math.round(logicalWidth * scale);
        int scaledHeight = Math.round(logicalHeight * scale);
        return new DtcMenuViewport(safeWidth, safeHeight, logicalWidth, logicalHeight, scale,
                Math.max(0, (safeWidth - scaledWidth) / 2),
                Math.max(0, (safeHeight - scaledHeight) / 2));
    }

    public double logicalX(double physicalX) {
        return (physicalX - left) / scale;
    }

    public double logicalY(double physicalY) {
        return (physicalY - top) / scale;
    }

    public int screenX(double logicalX) {
        return Math.round((float) (left + logicalX * scale));
    }

    public int screenY(double logicalY) {
        return Math.round((float) (top + logicalY * scale));
    }

    /**
     * Returns the viewport it replaces so the caller can restore it in a finally block, which
     * keeps nested draws balanced.
     */
    public static @Nullable DtcMenuViewport activate(@Nullable DtcMenuViewport viewport) {
        DtcMenuViewport previous = active;
        active = viewport;
        return previous;
    }

    public static int tooltipX(int logicalX) {
        return active == null ? logicalX : active.screenX(logicalX);
    }

    public static int tooltipY(int logicalY) {
        return active == null ? logicalY : active.screenY(logicalY);
    }

    /**
     * Both corners are mapped separately, and width and height stay at least 1 after rounding.
     */
    public static ScreenRectangle tooltipBounds(ScreenRectangle logical) {
        if (active == null) {
            return logical;
        }
        int left = active.screenX(logical.left());
        int top = active.screenY(logical.top());
        return new ScreenRectangle(left, top,
                Math.max(1, active.screenX(logical.right()) - left),
                Math.max(1, active.screenY(logical.bottom()) - top));
    }
}
