package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.network.SurvivalSyncPayload;
import com.ixnovik.survival.registry.ModAttachments;

import de.calsator.neofab.Netz;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A survival sync from the server reaches the handler DtcSurvivalClient registered and fills the HUD's state, until the player leaves. */
class ClientPayloadTest {
    @Test
    void survivalSyncFillsTheClientState() {
        ClientStart.client();
        ClientSurvivalState.clear();
        var payload = new SurvivalSyncPayload(7L, 12F, 48F, 30F, 100F, 20F, 40F, 36.6F, 18F, 0F, 4F, 0F, 0F,
                0.35F, 0F, 0F, 21.5F, List.of());

        Netz.KLIENT.get(SurvivalSyncPayload.TYPE).handle(payload, Netz.kontext(null));

        var view = ClientSurvivalState.view();
        assertEquals(12F, view.hydration());
        assertEquals(30F, view.stamina());
        assertEquals(21.5F, view.weight());
    }

    /** A new maximum hydration alone is sent with the next tick's sync. */
    @Test
    void aNewMaximumHydrationReachesTheClientAtOnce() {
        ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("drinker");
        programm.ticks(1);
        var editor = new SurvivalStateEditor(player.getData(ModAttachments.SURVIVAL_STATE));
        editor.maxHydration += 20F;
        player.setData(ModAttachments.SURVIVAL_STATE, editor.build());

        programm.ticks(1);

        assertEquals(editor.maxHydration, ClientSurvivalState.view().maxHydration());
    }

    /** The client's leave (Fabric's DISCONNECT, NeoForge's LoggingOut) clears what the server's syncs left there. */
    @Test
    void theClientStateOfAPlayerWhoLeftIsGone() {
        ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("leaver");
        programm.ticks(1);
        assertNotNull(ClientSurvivalState.view());

        programm.verlassen(player);

        assertNull(ClientSurvivalState.view());
    }
}
