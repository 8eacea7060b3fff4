/*
 * A scrollable panel inside a screen, at a fixed position and size. Subclasses draw their
 * content; the background is drawn by drawBackground, which subclasses (and mixins) may replace.
 */
package de.calsator.neofab.neoforge.client.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public abstract class ScrollPanel {
    protected final Minecraft client;
    protected final int width;
    protected final int height;
    protected final int top;
    protected final int bottom;
    protected final int left;
    protected final int right;

    public ScrollPanel(Minecraft client, int width, int height, int top, int left) {
        this.client = client;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.bottom = top + height;
        this.right = left + width;
    }

    protected void drawBackground(GuiGraphicsExtractor guiGraphics, float partialTick) {
    }
}
