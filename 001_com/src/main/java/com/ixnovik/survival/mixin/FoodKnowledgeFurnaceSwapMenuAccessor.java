/*
 * Accessor that gives other code the underlying container and the level of any furnace-type menu.
 */
package com.ixnovik.survival.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the container and level of a furnace menu.
 */
@Mixin(AbstractFurnaceMenu.class)
public interface FoodKnowledgeFurnaceSwapMenuAccessor {
    /**
     * Both names must match the menu's private fields exactly.
     */
    @Accessor("container") Container dtcSurvival$swapContainer();
    @Accessor("level") Level dtcSurvival$swapLevel();
}
