/*
 * Supplies a widget that draws nothing and narrates nothing, with bounds taken from a
 * ScreenRectangle, so tooltip code that needs a widget can be anchored to an arbitrary area.
 */
package com.ixnovik.survival.client.port;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

/**
 * Empty, invisible widget spanning a screen rectangle, used as a tooltip anchor.
 */
public final class ViewportTooltipProxy extends AbstractWidget {
    public ViewportTooltipProxy(ScreenRectangle area) {
        // The bounds are read from the rectangle once, and the widget's message is the component
        // from Component.m_237119_().
        super(area.m_274563_(), area.m_274449_(), area.f_263770_(), area.f_263800_(), Component.m_237119_());
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
    }
}
