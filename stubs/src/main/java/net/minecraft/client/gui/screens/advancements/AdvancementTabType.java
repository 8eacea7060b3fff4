// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The shape of an advancement screen tab (b7_survival's theme mixin draws it by name). */
enum AdvancementTabType {
    ;

    private final int width;
    private final int height;

    AdvancementTabType(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int x, int y, boolean selected, int index) {
    }
}
