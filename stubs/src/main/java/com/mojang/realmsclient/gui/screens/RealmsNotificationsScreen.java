// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.realmsclient.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RealmsNotificationsScreen extends Screen {
    public RealmsNotificationsScreen() {
        super(Component.empty());
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
    }
}
