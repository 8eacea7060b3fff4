package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** What the character menu's crafting grid does with a matched result (the stand-in matches no recipe). */
class WorkbenchInstantResultGuardTest {
    @Test
    void aLockpickNeverComesOutOfTheGridWhileOtherResultsDo() {
        new Programm();

        assertTrue(WorkbenchInstantResultGuard.filter(new ItemStack(ModItems.LOCKPICK.get())).isEmpty());
        assertTrue(ItemStack.matches(new ItemStack(Items.BOWL),
                WorkbenchInstantResultGuard.filter(new ItemStack(Items.BOWL))));
    }
}
