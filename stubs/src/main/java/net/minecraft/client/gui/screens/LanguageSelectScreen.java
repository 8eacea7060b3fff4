// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public class LanguageSelectScreen extends OptionsSubScreen {
    public LanguageSelectScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.empty());
    }
}
