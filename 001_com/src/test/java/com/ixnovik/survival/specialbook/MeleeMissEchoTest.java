package com.ixnovik.survival.specialbook;

import static com.ixnovik.survival.specialbook.MeleeMissTest.armed;
import static com.ixnovik.survival.specialbook.MeleeMissTest.stamina;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.MeleeSwingEchoPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;

/**
 * The client's echo of a swing the server sent the player itself is no new swing (SelfSwingEchoMixin),
 * also when it arrives after the swing's animation ended. The memory connection hands the echo over
 * within the server's swing, so the late echo is played by hand, in a test JVM with no client started.
 */
class MeleeMissEchoTest {
    @Test
    void theClientsEchoOfASwingTheServerSentItIsNoMiss() {
        var programm = new Programm();
        var player = armed(programm, "echoed");

        player.swing(InteractionHand.MAIN_HAND, true);
        programm.ticks(6); // the swing's animation ends before the client's echo arrives
        ServerPlayNetworking.receive(player, new MeleeSwingEchoPayload(InteractionHand.MAIN_HAND));
        player.connection.handleAnimate(new ServerboundSwingPacket(InteractionHand.MAIN_HAND));
        player.connection.handleClientTickEnd(ServerboundClientTickEndPacket.INSTANCE);

        assertEquals(100.0F, stamina(player));
    }
}
