/*
 * Mixin accessor reading the private quick-craft drag state of any container menu: its status, its
 * type and the slots covered so far.
 */
package com.ixnovik.survival.mixin;

import java.util.Set;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the menu's quick-craft (drag) state. The returned set is the menu's
 * live set, not a copy.
 */
@Mixin(AbstractContainerMenu.class)
public interface FoodKnowledgeFurnaceMultiDragAccess {
    @Accessor("quickcraftStatus")
    int dtcSurvival$quickcraftStatus();

    @Accessor("quickcraftType")
    int dtcSurvival$quickcraftType();

    @Accessor("quickcraftSlots")
    Set<Slot> dtcSurvival$quickcraftSlots();
}
