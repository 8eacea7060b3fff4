// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.empty());
    }

    /** Builds the title screen's widgets: the stand-in has only the credits link at the bottom right. */
    @Override
    protected void init() {
        Component credits = Component.translatable("title.credits");
        int linkWidth = font.width(credits);
        addRenderableWidget(new PlainTextButton(width - linkWidth - 2, height - 10, linkWidth, 10, credits,
                button -> { }, font));
    }

    /** The title screen's frame, the cursor read from the graphics; the stand-in draws only its widgets. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        super.extractRenderState(graphics, graphics.mouseX(), graphics.mouseY(), 0.0F);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
