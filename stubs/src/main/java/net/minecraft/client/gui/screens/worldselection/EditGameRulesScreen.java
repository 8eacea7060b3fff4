// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditGameRulesScreen extends Screen {
    public EditGameRulesScreen() {
        super(Component.empty());
    }
}
