package com.ixnovik.survival.specialbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientInputTest;
import com.ixnovik.survival.client.ClientStart;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.server.BrawlingLightWindupService;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * A weapon swing that hits nothing costs stamina at the client's tick end (NonGunSpecialBookRuntime's
 * swing admission, MeleeMissStamina), whether the swing comes from the client's swing packet
 * (ServerSwingBookMissMixin) or from b7_core's light windup (BrawlingLightWindupMissMixin).
 */
class MeleeMissTest {
    @Test
    void aSwingPacketThatHitsNothingCostsTheSwingsStamina() {
        var programm = new Programm();
        var client = ClientStart.client();
        var player = armed(programm, "swinger");
        client.setScreen(null);

        // The attack click swings on the client's tick, which sends the swing and then the tick's end.
        ClientInputTest.click(client, GLFW.GLFW_MOUSE_BUTTON_LEFT);

        // An unreferenced weapon's full swing costs 9.
        assertEquals(91.0F, stamina(player));
    }

    @Test
    void b7CoresLightWindupSwingThatHitsNothingCostsStaminaToo() {
        var programm = new Programm();
        var client = ClientStart.client();
        var player = armed(programm, "windup");

        BrawlingLightWindupService.start(player, InteractionHand.MAIN_HAND, 6);
        client.tick();

        assertEquals(91.0F, stamina(player));
    }

    /** A player with full stamina holding b7_gear's glass shiv (put where that mod's registration would). */
    static ServerPlayer armed(Programm programm, String name) {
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

    static float stamina(ServerPlayer player) {
        return player.getData(ModAttachments.SURVIVAL_STATE).stamina();
    }
}
