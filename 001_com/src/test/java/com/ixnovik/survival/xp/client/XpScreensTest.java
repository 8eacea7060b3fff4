/*
 * Each screen goes through ClientStart.openDrawClose. The XP settings screen gets a pause screen
 * as its parent, while the create-game settings screen needs a CreateWorldScreen, so one is opened
 * fresh first and read back from client.screen.
 */
package com.ixnovik.survival.xp.client;

import com.ixnovik.survival.client.ClientStart;
import com.ixnovik.survival.xp.WorldCreationSettings;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.junit.jupiter.api.Test;

/** The XP settings and the create-game settings screens open, draw once and close. */
class XpScreensTest {
    @Test
    void settingsScreensOpenDrawAndClose() {
        var client = ClientStart.client();
        ClientStart.openDrawClose(new XpSettingsScreen(new PauseScreen(true)));
        CreateWorldScreen.openFresh(client, null);
        ClientStart.openDrawClose(new CreateGameSettingsScreen((CreateWorldScreen) client.screen, WorldCreationSettings.DEFAULT));
    }
}
