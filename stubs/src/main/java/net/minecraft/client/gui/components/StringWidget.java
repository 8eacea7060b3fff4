// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth;

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public StringWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }
}
