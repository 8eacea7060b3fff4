/*
 * Drives HeavyAttackService through a Programm server: each test joins a player, delivers a
 * HeavyAttackRequestPayload through ServerPlayNetworking.receive as if the client had sent it, and
 * runs one tick before checking that normal swings are locked. Eighty more ticks must release the
 * lock. The swap test uses that window to show the offhand swap is refused while the lock holds
 * and carried out once it lifts. The sword test first makes sure the item registry holds an iron
 * sword, then checks that HeavyAttackRules resolves it to BLADE.
 */
package com.ixnovik.survival.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.HeavyAttackRequestPayload;

import java.util.Optional;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class HeavyAttackTest {
    @Test
    void aHeavyAttackRequestWindsUpAFistStrikeThatLocksNormalSwingsUntilTheTicksCarryItThroughItsCooldown() {
        var programm = new Programm();
        var player = programm.beitreten("brawler");
        // A freshly joined player starts unlocked, so the later true result can only come from the
        // request.
        assertFalse(HeavyAttackService.swingLocked(player));

        ServerPlayNetworking.receive(player, new HeavyAttackRequestPayload());
        // The lock is checked only after one server tick has run past the received request.
        programm.ticks(1);

        assertTrue(HeavyAttackService.swingLocked(player));
        // Eighty ticks is the span the test allows for the strike and its cooldown to run out.
        programm.ticks(80);
        assertFalse(HeavyAttackService.swingLocked(player));
    }

    @Test
    void theHandsDoNotSwapWhileAHeavyAttackLocksTheInput() {
        var programm = new Programm();
        var player = programm.beitreten("juggler");
        var bone = new ItemStack(Items.BONE);
        player.setItemInHand(InteractionHand.OFF_HAND, bone);
        var swap = new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND,
                BlockPos.ZERO, Direction.DOWN, 0);

        ServerPlayNetworking.receive(player, new HeavyAttackRequestPayload());
        programm.ticks(1);
        // NeoFab's HaendeTauschMixin posts the swap, which the locked input cancels.
        player.connection.handlePlayerAction(swap);
        // assertSame on the original stack: the bone is still the offhand item, so no swap took
        // place.
        assertSame(bone, player.getOffhandItem());

        programm.ticks(80);
        // The same packet, sent once the lock has lifted, must now go through.
        player.connection.handlePlayerAction(swap);
        // After the swap the bone is the main-hand item, which shows the packet is refused only
        // while the lock holds.
        assertSame(bone, player.getMainHandItem());
    }

    /** The iron sword's weapon profile (the data pack's data map) makes it a sword: a blade strike. */
    @Test
    void anIronSwordWindsUpABladeStrike() {
        var programm = new Programm();
        var player = programm.beitreten("fencer");
        var sword = new ItemStack(ironSword());
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        // The resolve check comes before the request, so a later lock is known to come from a
        // blade strike and not from the fist.
        assertEquals(Optional.of(HeavyAttackRules.BLADE), HeavyAttackRules.resolve(sword));

        ServerPlayNetworking.receive(player, new HeavyAttackRequestPayload());
        programm.ticks(1);

        assertTrue(HeavyAttackService.swingLocked(player));
    }

    /** The game's iron sword, as its item registry holds it. */
    private static Item ironSword() {
        var key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace("iron_sword"));
        // The sword is registered only when its key is missing, so a registry that already holds
        // it keeps its entry and the key is never registered twice.
        if (!BuiltInRegistries.ITEM.containsKey(key.identifier())) {
            BuiltInRegistries.ITEM.register(key, new Item(new Item.Properties().setId(key).durability(250)));
        }
        return BuiltInRegistries.ITEM.getValue(key);
    }
}
