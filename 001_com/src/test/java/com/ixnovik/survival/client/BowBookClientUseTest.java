package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.combat.BowShotTest;
import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.specialbook.SpecialBookSeries;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * An archer who read the bow book's seventh volume hits twice with full draws and draws again: the
 * client's use click predicts the draw (BowBookClientUseMixin), the server's handling of that use
 * (handleUseItem, BowBookUseSyncMixin) starts it shorter and answers with the book's start, which
 * shortens the client's draw too.
 */
class BowBookClientUseTest {
    @Test
    void theServersStartForThePredictedUseShortensTheClientsDraw() {
        var programm = new Programm();
        var client = ClientStart.client();
        var archer = BowShotTest.archer(programm, "rhythm");
        BowShotTest.learn(programm, archer, new SpecialBookId(SpecialBookSeries.BOGENMASS, 7));
        BowShotTest.zombie(programm);
        for (int hit = 0; hit < 2; hit++) {
            BowShotTest.shoot(programm, archer);
            programm.ticks(1);
        }
        client.setScreen(null);
        // The archer's own client (the login made its player) holds what the server's player's ticks sent it.
        var player = client.player;
        // The client predicts the draw and sends the use to the server, which answers with the book's start.
        ClientInputTest.click(client, GLFW.GLFW_MOUSE_BUTTON_RIGHT);

        assertEquals(71_999, archer.getUseItemRemainingTicks());
        assertEquals(71_999, player.getUseItemRemainingTicks());
    }
}
