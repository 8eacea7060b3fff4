/*
 * Checks what sterbenUndWiederkommen leaves behind. The DEATH_RECOVERY attachment on the old
 * player holds the main inventory in a pending backpack and keeps the hotbar. The returned player
 * gets that hotbar and its selected slot back. A third test writes WorldCreationSettings with
 * dropOnDeath 0 into the world folder before beitreten, so that setting is in place when the
 * player comes in.
 */
package com.ixnovik.survival.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientStart;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.xp.WorldCreationSettings;

import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

class DeathRecoveryTest {
    @Test
    void deathPacksTheMainInventoryIntoAPendingBackpackAndGivesTheHotbarBackAfterRespawn() {
        var programm = new Programm();
        var player = programm.beitreten("survivor");
        // Slot 0 is in the hotbar and slot 12 is in the main inventory, so each path is tested
        // with one stack.
        player.getInventory().setItem(0, new ItemStack(Items.BOWL, 3));
        player.getInventory().setItem(12, new ItemStack(Items.IRON_INGOT, 20));

        var respawned = programm.sterbenUndWiederkommen(player);

        // The attachment is read from the player object that died, not from the respawned one.
        var recovery = player.getData(ModAttachments.DEATH_RECOVERY);
        assertTrue(player.getInventory().getItem(12).isEmpty());
        assertEquals(Items.IRON_INGOT, recovery.pendingBackpacks().getFirst().items().getFirst().getItem());
        assertEquals(Items.BOWL, recovery.retainedHotbar().get(0).getItem());
        assertEquals(Items.BOWL, respawned.getInventory().getItem(0).getItem());
    }

    @Test
    void theHotbarReturnSelectsTheRetainedSlotOnTheClientsRespawnedPlayerToo() {
        // The client is fetched before the Programm is built, and the last check reads the
        // client's own player rather than the server's.
        var client = ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("chooser");
        player.getInventory().setItem(4, new ItemStack(Items.BOWL, 1));
        player.getInventory().setSelectedSlot(4);

        var respawned = programm.sterbenUndWiederkommen(player);

        assertEquals(4, respawned.getInventory().getSelectedSlot());
        assertEquals(4, client.player.getInventory().getSelectedSlot());
        client.setScreen(null);
    }

    @Test
    void whereDeathDropsNothingTheRespawnedPlayerKeepsItsInventoryAndExperience() throws Exception {
        var programm = new Programm();
        // The settings must be written before beitreten, since the rule is switched on when the
        // player comes in.
        new WorldCreationSettings(100, 0, 2, 2, 3, Map.of("dropOnDeath", 0))
                .writeNewWorld(programm.server.getWorldPath(LevelResource.ROOT));
        // Joining, B7Tod switches the keepInventory rule on.
        var player = programm.beitreten("keeper");
        player.getInventory().setItem(12, new ItemStack(Items.IRON_INGOT, 20));
        player.experienceLevel = 5;

        var respawned = programm.sterbenUndWiederkommen(player);

        // The 20 ingots and level 5 are the same values that were set before the death.
        assertEquals(20, respawned.getInventory().getItem(12).getCount());
        assertEquals(5, respawned.experienceLevel);
    }
}
