/*
 * The extension point through which a mod container offers a screen for its config, built for
 * the container and the screen it is opened from.
 */
package de.calsator.neofab.neoforge.client.gui;

import de.calsator.neofab.fml.ModContainer;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
