/*
 * Checks the water quest radar from the client's side. The player discovers an incident in its
 * water quest attachment, and the server then receives a track request for that incident. The
 * client's radar markers are read once right after and once more after a death and respawn.
 */
package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.WaterQuestTrackPayload;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.water.WaterIncidentLink;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.junit.jupiter.api.Test;

class WaterQuestClientTest {
    @Test
    void aTrackedWaterQuestIsOnTheClientsRadarAsSoonAsTheServerSetsItAndAgainAfterRespawn() {
        ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("scout");
        // The incident's id is the one the track payload names, and its second field and position
        // reappear in the marker, joined with the dimension by '|'.
        player.setData(ModAttachments.WATER_QUESTS.get(), player.getData(ModAttachments.WATER_QUESTS.get())
                .discover(new WaterIncidentLink.Incident("east/old_town#3", "waterworks", 10, 64, 10), "none"));
        ServerPlayNetworking.receive(player, new WaterQuestTrackPayload("east/old_town#3", true));

        // Setting the synced attachment on the server sends it.
        assertEquals(List.of("waterworks|minecraft:overworld|10|64|10"), WaterQuestClient.radarMarkers());
        // On respawn the player's synced data is sent again, to the client's new player.
        programm.sterbenUndWiederkommen(player);

        assertEquals(List.of("waterworks|minecraft:overworld|10|64|10"), WaterQuestClient.radarMarkers());
    }
}
