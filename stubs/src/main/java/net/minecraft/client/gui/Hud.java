// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

import org.jspecify.annotations.Nullable;

public class Hud {
    private final ChatComponent chat = new ChatComponent();
    public int leftHeight;
    public int rightHeight;
    private boolean hidden;
    private @Nullable Component overlayMessage;

    public boolean isHidden() {
        return hidden;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** The sprite of an effect icon; the stand-in has no sprite atlas, so there is none. */
    public static @Nullable Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return null;
    }
}
