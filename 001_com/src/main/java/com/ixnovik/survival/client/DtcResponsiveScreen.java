/*
 * DtcResponsiveScreen keeps width and height at the logical size while subclasses build and lay
 * out widgets. It swaps them to the window size only around the vanilla background draw. Each
 * frame the pose is translated and scaled and the viewport is made active for tooltips. Mouse
 * input is converted to logical coordinates before it reaches widgets, and drag deltas are divided
 * by the scale. Subclasses override initContent and the responsive hooks, because the overridden
 * entry points are final.
 */
package com.ixnovik.survival.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Lays out content at a fixed logical size and draws it scaled and centered in the
 * window, translating mouse input back into logical coordinates.
 */
public abstract class DtcResponsiveScreen extends Screen {
    /**
     * Lazily computed from the width and height current at first use, and recomputed only when
     * elements are repositioned.
     */
    private @Nullable DtcMenuViewport viewport;

    protected DtcResponsiveScreen(Component title) {
        super(title);
    }

    private DtcMenuViewport viewport() {
        if (viewport == null) {
            viewport = DtcMenuViewport.content(width, height);
        }
        return viewport;
    }

    @Override
    protected final void init() {
        // The viewport must be computed before width and height are overwritten, since it is
        // derived from the window size they hold.
        DtcMenuViewport current = viewport();
        width = current.logicalWidth();
        height = current.logicalHeight();
        // initContent sees logical dimensions, so subclasses place widgets in logical coordinates.
        initContent();
    }

    protected abstract void initContent();

    @Override
    protected final void repositionElements() {
        // Recomputed from the current width and height. rebuildWidgets runs init again, which
        // resets them to logical values.
        viewport = DtcMenuViewport.content(width, height);
        rebuildWidgets();
    }

    @Override
    public final void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        DtcMenuViewport current = viewport();
        // The window dimensions are restored temporarily so the vanilla background covers the
        // whole window. The finally block brings back the logical ones even if the draw throws.
        width = current.width();
        height = current.height();
        try {
            super.extractBackground(graphics, mouseX, mouseY, partialTick);
        } finally {
            width = current.logicalWidth();
            height = current.logicalHeight();
        }
        draw(graphics, mouseX, mouseY, partialTick, true);
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        draw(graphics, mouseX, mouseY, partialTick, false);
    }

    private void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
            boolean background) {
        DtcMenuViewport current = viewport();
        // Activating the viewport lets tooltip code inside the subclass draw map logical positions
        // to window positions; the previous one is restored afterwards.
        DtcMenuViewport previous = DtcMenuViewport.activate(current);
        graphics.pose().pushMatrix();
        // Translating before scaling puts logical point p at left + p * scale, which matches
        // screenX.
        graphics.pose().translate(current.left(), current.top());
        graphics.pose().scale(current.scale(), current.scale());
        try {
            // Flooring keeps fractional logical positions from rounding onto the next pixel, for
            // example a logical x of 12.7 becomes 12.
            int logicalMouseX = (int) Math.floor(current.logicalX(mouseX));
            int logicalMouseY = (int) Math.floor(current.logicalY(mouseY));
            if (background) {
                extractResponsiveBackground(graphics, logicalMouseX, logicalMouseY, partialTick);
            } else {
                extractResponsiveRenderState(graphics, logicalMouseX, logicalMouseY, partialTick);
            }
        } finally {
            graphics.pose().popMatrix();
            DtcMenuViewport.activate(previous);
        }
    }

    protected void extractResponsiveBackground(GuiGraphicsExtractor graphics, int mouseX,
            int mouseY, float partialTick) {
    }

    protected void extractResponsiveRenderState(GuiGraphicsExtractor graphics, int mouseX,
            int mouseY, float partialTick) {
        // By default this draws the inherited widgets, already inside the scaled pose.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private MouseButtonEvent logicalEvent(MouseButtonEvent event) {
        // Keeps the button information and replaces only the position with its logical equivalent.
        return new MouseButtonEvent(
                viewport().logicalX(event.x()), viewport().logicalY(event.y()), event.buttonInfo());
    }

    @Override
    public final boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return responsiveMouseClicked(logicalEvent(event), doubleClick);
    }

    protected boolean responsiveMouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public final boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(logicalEvent(event));
    }

    @Override
    public final boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drag deltas are divided by the scale so a widget moves by the logical distance under the
        // cursor.
        return super.mouseDragged(logicalEvent(event), dragX / viewport().scale(),
                dragY / viewport().scale());
    }

    @Override
    public final boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return responsiveMouseScrolled(viewport().logicalX(mouseX), viewport().logicalY(mouseY),
                scrollX, scrollY);
    }

    protected boolean responsiveMouseScrolled(double mouseX, double mouseY, double scrollX,
            double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public final void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(viewport().logicalX(mouseX), viewport().logicalY(mouseY));
    }
}
