/*
 * Exposes the NeoForge stack of damage containers held by a living entity.
 */
package com.ixnovik.survival.mixin;

import java.util.Stack;

import net.minecraft.world.entity.LivingEntity;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingDamageContainerAccessor {
    /**
     * Remap is off because the field belongs to NeoForge rather than to the game's mapped names.
     */
    @Accessor(value = "damageContainers", remap = false)
    Stack<DamageContainer> dtc$damageContainers();
}
