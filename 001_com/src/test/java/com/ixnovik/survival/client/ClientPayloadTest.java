package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.network.SurvivalSyncPayload;

import de.calsator.neofab.Netz;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A survival sync from the server reaches the handler DtcSurvivalClient registered and fills the HUD's state. */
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
}
