/*
 * Drives the create-world screen's create action on the started client, then takes the folder
 * under saves with the latest modification time and checks that the XP percent read from it equals
 * the default drafted settings.
 */
package com.ixnovik.survival.xp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.client.ClientStart;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.junit.jupiter.api.Test;

/** A world made from the create-world screen gets the screen's drafted settings in its new folder. */
class NewWorldSettingsTest {
    @Test
    void theCreateButtonSealsTheDraftIntoTheNewWorldsFolder() throws IOException {
        var client = ClientStart.client();
        CreateWorldScreen.openFresh(client, null);
        var screen = (CreateWorldScreen) client.screen;

        screen.onCreate();

        Path newest;
        try (var folders = Files.list(Path.of("saves"))) {
            // Picking by modification time relies on the world just created being the newest
            // folder; orElseThrow fails the test if saves is empty.
            newest = folders.max((a, b) -> Long.compare(a.toFile().lastModified(), b.toFile().lastModified())).orElseThrow();
        }
        assertEquals(WorldCreationSettings.DEFAULT.xpPercent(), WorldCreationSettings.read(newest).orElseThrow().xpPercent());
        client.setScreen(null);
    }
}
