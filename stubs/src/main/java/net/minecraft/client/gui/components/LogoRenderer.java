// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class LogoRenderer {
    public void extractRenderState(GuiGraphicsExtractor graphics, int width, float transparency) {
    }
}
