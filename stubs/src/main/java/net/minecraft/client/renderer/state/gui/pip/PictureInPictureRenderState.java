// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jspecify.annotations.Nullable;

public interface PictureInPictureRenderState {
    int x0();

    int x1();

    int y0();

    int y1();

    float scale();

    @Nullable ScreenRectangle scissorArea();

    @Nullable ScreenRectangle bounds();

    /** The area x0..x1, y0..y1, cut to the scissor area when there is one. */
    static @Nullable ScreenRectangle getBounds(int x0, int y0, int x1, int y1, @Nullable ScreenRectangle scissorArea) {
        ScreenRectangle bounds = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        if (scissorArea == null) {
            return bounds;
        }
        int left = Math.max(bounds.left(), scissorArea.left());
        int top = Math.max(bounds.top(), scissorArea.top());
        int right = Math.min(bounds.right(), scissorArea.right());
        int bottom = Math.min(bounds.bottom(), scissorArea.bottom());
        return right > left && bottom > top ? new ScreenRectangle(left, top, right - left, bottom - top) : null;
    }
}
