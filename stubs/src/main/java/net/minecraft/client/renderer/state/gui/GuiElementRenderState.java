// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jspecify.annotations.Nullable;

public interface GuiElementRenderState {
    @Nullable ScreenRectangle bounds();

    @Nullable ScreenRectangle scissorArea();
}
