/*
 * Reads the tag of a loot-table TagEntry as an item TagKey.
 */
package com.ixnovik.survival.mixin;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.entries.TagEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TagEntry.class)
public interface VehicleMagazineTagAccessor {
    /**
     * Only a getter is generated; the entry's tag is read, never set.
     */
    @Accessor("tag")
    TagKey<Item> dtc$tag();
}
