// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class MultiLineTextWidget extends AbstractWidget {
    private final @Nullable Font font;

    public MultiLineTextWidget(Component message, @Nullable Font font) {
        super(0, 0, 0, font == null ? 0 : font.lineHeight, message);
        this.font = font;
    }

    public void visitLines(ActiveTextCollector collector) {
    }
}
