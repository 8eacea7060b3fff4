/*
 * Runs a test server for 200 ticks, ten seconds at twenty ticks per second, and checks the
 * survival state the engine keeps on each player. Hydration drains, standing in water raises
 * wetness, and a campfire or soul campfire next to a player warms the air. A hydration drain set
 * in the world's server config is the drain that is applied. Each test joins players into a fresh
 * Programm and reads the SURVIVAL_STATE attachment after the ticks.
 */
package com.ixnovik.survival.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModAttachments;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

class SurvivalEngineTest {
    @Test
    void serverTicksDrainThePlayersHydration() {
        var programm = new Programm();
        var player = programm.beitreten("survivor");
        float before = player.getData(ModAttachments.SURVIVAL_STATE).hydration();

        programm.ticks(200);

        float after = player.getData(ModAttachments.SURVIVAL_STATE).hydration();
        assertTrue(after < before, before + " -> " + after);
    }

    @Test
    void aPlayerStandingInWaterGetsWet() {
        var programm = new Programm();
        var player = programm.beitreten("wader");
        // The water replaces the block at the player's feet, so the player stands inside it for
        // all 200 ticks.
        programm.level.setBlock(player.blockPosition(), Blocks.WATER.defaultBlockState(), 3);

        programm.ticks(200);

        assertTrue(player.getData(ModAttachments.SURVIVAL_STATE).wetness() > 0.5F);
    }

    @Test
    void aPlayerStandingBesideACampfireOrASoulCampfireHasWarmerAir() {
        var programm = new Programm();
        var camper = programm.beitreten("camper");
        var soulCamper = programm.beitreten("soulcamper");
        var wanderer = programm.beitreten("wanderer");
        // The other two players move about 100 blocks off on opposite sides, away from both fires,
        // so the wanderer's reading is a baseline with no nearby heat.
        soulCamper.setPos(-100.5, soulCamper.getY(), -100.5);
        wanderer.setPos(100.5, wanderer.getY(), 100.5);
        programm.level.setBlock(camper.blockPosition().east(), Blocks.CAMPFIRE.defaultBlockState(), 3);
        // Each fire goes in the block east of its own player's position after the moves, so each
        // fire warms only its own player.
        programm.level.setBlock(soulCamper.blockPosition().east(), Blocks.SOUL_CAMPFIRE.defaultBlockState(), 3);

        programm.ticks(200);

        float unwarmed = wanderer.getData(ModAttachments.SURVIVAL_STATE).environmentTemperature();
        for (var warmedPlayer : List.of(camper, soulCamper)) {
            float warmed = warmedPlayer.getData(ModAttachments.SURVIVAL_STATE).environmentTemperature();
            assertTrue(warmed > unwarmed, warmed + " <= " + unwarmed);
        }
    }

    @Test
    void theHydrationDrainSetInTheWorldsServerConfigIsWhatAPlayerLoses() {
        // The world's own b7_survival-server.toml, there before the server starts.
        var programm = new Programm(server -> {
            try {
                // The file is written from inside the level factory because that is where the
                // server, and with it the world path, is at hand.
                var ordner = Files.createDirectories(server.getWorldPath(LevelResource.ROOT).resolve("serverconfig"));
                Files.writeString(ordner.resolve("b7_survival-server.toml"), "[engine]\nhydrationDrainPerSecond = 0.5\n");
            } catch (IOException fehler) {
                // The IOException is rethrown unchecked, so a failed write ends the test instead
                // of letting it run with the default drain.
                throw new UncheckedIOException(fehler);
            }
            return new ServerLevel(server, Level.OVERWORLD);
        });
        var player = programm.beitreten("parched");
        float before = player.getData(ModAttachments.SURVIVAL_STATE).hydration();

        programm.ticks(200);

        // Ten seconds at 0.5 per second.
        assertEquals(5.0F, before - player.getData(ModAttachments.SURVIVAL_STATE).hydration(), 0.2F);
    }
}
