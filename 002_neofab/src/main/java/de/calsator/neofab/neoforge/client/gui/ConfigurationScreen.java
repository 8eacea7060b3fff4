/*
 * The generic configuration screen of a mod container: it belongs to the container it was built
 * for and returns to the screen it was opened from when closed.
 */
package de.calsator.neofab.neoforge.client.gui;

import de.calsator.neofab.fml.ModContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title", container.getModId()));
        this.container = container;
        this.parent = parent;
    }

    public ModContainer getContainer() {
        return container;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
