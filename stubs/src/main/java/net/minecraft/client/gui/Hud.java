// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class Hud {
    private final ChatComponent chat = new ChatComponent();
    private boolean hidden;
    private @Nullable Component overlayMessage;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
    }

    public @Nullable Component getOverlayMessage() {
        return overlayMessage;
    }

    public ChatComponent getChat() {
        return chat;
    }
}
