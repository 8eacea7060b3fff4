// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    /**
     * This stub never calls it; Minecraft's yes and no buttons pass true or false.
     */
    protected final BooleanConsumer callback;
    private final Component message;
    protected Component yesButtonComponent;
    protected Component noButtonComponent;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        this(callback, title, message, Component.empty(), Component.empty());
    }

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton,
            Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButtonComponent = yesButton;
        this.noButtonComponent = noButton;
    }
}
