// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.realmsclient.gui.screens;

public class RealmsNotificationsScreen {
}
