/*
 * Checks SurvivorSenseService.target. A stack of an item in the TARGETS tag gives the item's id.
 * Shears, outside the tag, give null both with FIND_MARKER set to false in custom data and with no
 * custom data at all. The tag is bound directly on the item registry.
 */
package com.ixnovik.survival.sense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

class SurvivorSenseRulesTest {
    @Test
    void aTaggedItemCountsAndAnUntaggedOneNotWithoutTheFlag() {
        // What a data pack's survivor_sense_targets tag gives.
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).bindTag(SurvivorSenseService.TARGETS,
                List.of(BuiltInRegistries.ITEM.wrapAsHolder(Items.COMPASS)));
        var unflagged = new ItemStack(Items.SHEARS);
        var tag = new CompoundTag();
        // Setting FIND_MARKER to false in custom data does not make an untagged item count.
        tag.putBoolean(SurvivorSenseService.FIND_MARKER, false);
        unflagged.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        // The compass is in the tag, so its registry id is the expected target.
        assertEquals(Identifier.withDefaultNamespace("compass"), SurvivorSenseService.target(new ItemStack(Items.COMPASS)));
        assertNull(SurvivorSenseService.target(unflagged));
        assertNull(SurvivorSenseService.target(new ItemStack(Items.SHEARS)));
    }
}
