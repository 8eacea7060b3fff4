package com.ixnovik.survival.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModAttachments;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class DeathRecoveryTest {
    @Test
    void deathPacksTheMainInventoryIntoAPendingBackpackAndGivesTheHotbarBackAfterRespawn() {
        var programm = new Programm();
        var player = programm.beitreten("survivor");
        player.getInventory().setItem(0, new ItemStack(Items.BOWL, 3));
        player.getInventory().setItem(12, new ItemStack(Items.IRON_INGOT, 20));

        var respawned = programm.sterbenUndWiederkommen(player);

        var recovery = player.getData(ModAttachments.DEATH_RECOVERY);
        assertTrue(player.getInventory().getItem(12).isEmpty());
        assertEquals(Items.IRON_INGOT, recovery.pendingBackpacks().getFirst().items().getFirst().getItem());
        assertEquals(Items.BOWL, recovery.retainedHotbar().get(0).getItem());
        assertEquals(Items.BOWL, respawned.getInventory().getItem(0).getItem());
    }
}
