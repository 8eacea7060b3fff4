/*
 * Writes a config file setting jumpMultiplierCap to 0.9 before constructing Programm. Then it
 * opens the progression menu for a joined player and checks that the first ServerSettingsPayload
 * sent carries 0.9.
 */
package de.ixvenia.pathweaver.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import java.nio.file.Files;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** b7_skills' config file in the game's config folder, read once the mods are constructed. */
class ServerSettingsConfigTest {
    @Test
    void theJumpCapSetInTheConfigFileIsWhatTheServerSendsTheClient() throws Exception {
        var datei = Files.createDirectories(FabricLoader.getInstance().getConfigDir()).resolve("pathweaver_progression-common.toml");
        Files.writeString(datei, "jumpMultiplierCap = 0.9\n");
        try {
            // The file has to exist before new Programm() for its value to be picked up.
            var programm = new Programm();
            var player = programm.beitreten("jumper");

            ServerPlayNetworking.receive(player, OpenProgressionPayload.INSTANCE);

            assertEquals(0.9, ServerPlayNetworking.sent().stream().map(ServerPlayNetworking.Sent::payload)
                    .filter(ServerSettingsPayload.class::isInstance).map(ServerSettingsPayload.class::cast)
                    .findFirst().orElseThrow().jumpMultiplierCap());
        } finally {
            // Deleting in finally keeps the 0.9 cap from reaching later tests, even when an
            // assertion fails.
            Files.delete(datei);
        }
    }
}
