package com.ixnovik.survival.specialbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.MeleeSwingEchoPayload;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.server.BrawlingLightWindupService;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * A weapon swing that hits nothing costs stamina at the client's tick end (NonGunSpecialBookRuntime's
 * swing admission, MeleeMissStamina), whether the swing comes from the client's swing packet
 * (ServerSwingBookMissMixin) or from b7_core's light windup (BrawlingLightWindupMissMixin); the
 * client's echo of a swing the server sent the player itself is no new swing (SelfSwingEchoMixin).
 */
class MeleeMissTest {
    @Test
    void aSwingPacketThatHitsNothingCostsTheSwingsStamina() {
        var programm = new Programm();
        var player = armed(programm, "swinger");

        player.connection.handleAnimate(new ServerboundSwingPacket(InteractionHand.MAIN_HAND));
        player.connection.handleClientTickEnd(ServerboundClientTickEndPacket.INSTANCE);

        // An unreferenced weapon's full swing costs 9.
        assertEquals(91.0F, stamina(player));
    }

    @Test
    void b7CoresLightWindupSwingThatHitsNothingCostsStaminaToo() {
        var programm = new Programm();
        var player = armed(programm, "windup");

        BrawlingLightWindupService.start(player, InteractionHand.MAIN_HAND, 6);
        player.connection.handleClientTickEnd(ServerboundClientTickEndPacket.INSTANCE);

        assertEquals(91.0F, stamina(player));
    }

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

    /** A player with full stamina holding b7_gear's glass shiv (put where that mod's registration would). */
    private static ServerPlayer armed(Programm programm, String name) {
        var player = programm.beitreten(name);
        programm.ticks(1); // the survival engine's first tick gives the player a survival state
        var key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_gear", "glass_shiv"));
        if (!BuiltInRegistries.ITEM.containsKey(key.identifier())) {
            Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(key)));
        assertEquals(100.0F, stamina(player));
        return player;
    }

    private static float stamina(ServerPlayer player) {
        return player.getData(ModAttachments.SURVIVAL_STATE).stamina();
    }
}
