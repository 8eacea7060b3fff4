/*
 * The title screen's action icons, one for each action name that PostApocalypticUiLayout gives a
 * button. Their art is not part of this program, so each draws a blank placeholder: a frame just
 * inside the icon's bounds.
 */
package com.ixnovik.survival.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jspecify.annotations.Nullable;

enum DtcTitleIcon {
    SINGLEPLAYER,
    MULTIPLAYER,
    ONLINE,
    MODS,
    OPTIONS,
    QUIT,
    CONTINUE;

    /** The icon for an action name such as singleplayer or quit, or null for an unknown one. */
    static @Nullable DtcTitleIcon forAction(String action) {
        for (DtcTitleIcon icon : values()) {
            if (icon.name().toLowerCase(Locale.ROOT).equals(action)) return icon;
        }
        return null;
    }

    void draw(GuiGraphicsExtractor graphics, ScreenRectangle bounds, int color) {
        graphics.outline(bounds.left(), bounds.top(), bounds.width(), bounds.height(), color);
    }
}
