/*
 * Checks that the part of an item entity left over after a ground package pickup goes into the
 * player's backpack: the entity's stack ends empty and the backpack holds all 7 nuggets.
 */
package com.ixnovik.survival.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.groundpackage.GroundPackagePickupExtension;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class GroundPackageTest {
    @Test
    void whatAGroundPackageLeavesAfterPickupGoesIntoTheBackpack() {
        var programm = new Programm();
        var player = programm.beitreten("scavenger");
        programm.ticks(1);
        var entity = new ItemEntity(programm.level, 0, 0, 0, new ItemStack(Items.IRON_NUGGET, 7));

        GroundPackagePickupExtension.remainder(player, entity, entity.getItem());

        assertTrue(entity.getItem().isEmpty());
        // The nuggets are summed over every backpack stack, so the test holds whether they land in
        // one stack or in several.
        assertEquals(7, BackpackStorage.read(player).items().stream()
                .filter(stack -> stack.is(Items.IRON_NUGGET)).mapToInt(ItemStack::getCount).sum());
    }
}
