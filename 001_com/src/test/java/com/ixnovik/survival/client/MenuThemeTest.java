/*
 * Checks two changes the menu theme makes to the game's own classes. The title screen is opened on
 * the test client and its first child is inspected. Both selection lists are built directly at one
 * size and measured against the layout helper.
 */
package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;

import org.junit.jupiter.api.Test;

/** The themed menus: the title screen without its credits link, world and server rows fitted to their lists. */
class MenuThemeTest {
    @Test
    void theTitleScreensCreditsLinkIsHiddenAndOff() {
        var client = ClientStart.client();
        client.setScreen(new TitleScreen());

        // The cast assumes the credits link is the screen's first child, so any widget added
        // before it makes this line throw instead of an assertion failing.
        var credits = (PlainTextButton) client.screen.children().getFirst();
        assertFalse(credits.visible);
        assertFalse(credits.active);
        client.setScreen(null);
    }

    @Test
    void worldRowsOnTheWorldSelectionAndServerRowsFitTheirList() {
        var worlds = new WorldSelectionList(new SelectWorldScreen(new TitleScreen()), 472, 200, 32, 36);
        var servers = new ServerSelectionList(472, 200, 32, 36);

        assertEquals(PostApocalypticUiLayout.selectionRowWidth(472, 6), worlds.getRowWidth());
        assertEquals(PostApocalypticUiLayout.selectionRowWidth(472, 6), servers.getRowWidth());
    }
}
