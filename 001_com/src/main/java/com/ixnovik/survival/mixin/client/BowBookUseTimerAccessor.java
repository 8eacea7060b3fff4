/*
 * Accessor that lets client code overwrite LivingEntity's useItemRemaining tick count through a
 * cast to this interface.
 */
package com.ixnovik.survival.mixin.client;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface BowBookUseTimerAccessor {
	@Accessor("useItemRemaining")
	void dtc$setBookUseRemaining(int ticks);
}
