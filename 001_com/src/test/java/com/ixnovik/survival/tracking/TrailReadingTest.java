/*
 * Checks the trail reading payloads a player receives. The first tick after joining sends a reset
 * payload owned by that player. A player who has learned trail_reading and crouches near a chicken
 * later gets a payload whose view lists that chicken by UUID and species.
 */
package com.ixnovik.survival.tracking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.TrailReadingPayload;

import de.ixvenia.pathweaver.progression.QuietPresenceTest;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.chicken.Chicken;

import org.junit.jupiter.api.Test;

class TrailReadingTest {
    @Test
    void theFirstPlayerTickOpensAReadingSessionWithAnEmptyRadar() {
        var programm = new Programm();
        var player = programm.beitreten("tracker");

        // A single tick is enough for the reset payload to appear.
        programm.ticks(1);

        assertTrue(ServerPlayNetworking.sent().stream().anyMatch(sent -> sent.player() == player
                && sent.payload() instanceof TrailReadingPayload trail && trail.reset()
                && trail.owner().equals(player.getUUID())));
    }

    @Test
    void aCrouchingReaderOfTheFirstRankTracksAChickenNearby() {
        var programm = new Programm();
        var player = programm.beitreten("tracker");
        QuietPresenceTest.learn(player, "field_attribute", "trail_reading");
        var chicken = new Chicken(EntityTypes.CHICKEN, programm.level);
        // Ten blocks away along x, at the player's height.
        chicken.setPos(player.getX() + 10.0, player.getY(), player.getZ());
        programm.level.addFreshEntity(chicken);

        // Crouching is set before ticking. The check accepts a marker in any payload sent during
        // the 120 ticks, not only in the last one.
        player.setShiftKeyDown(true);
        programm.ticks(120);

        assertTrue(ServerPlayNetworking.sent().stream().anyMatch(sent -> sent.player() == player
                && sent.payload() instanceof TrailReadingPayload trail && trail.view().markers().stream()
                .anyMatch(marker -> marker.id().equals(chicken.getUUID()) && marker.species().equals("minecraft:chicken"))));
    }
}
