/*
 * Posts LivingBreatheEvent in the air tick of LivingEntity.baseTick, where NeoForge posts it. The
 * game's two steps are wrapped: where the entity uses air (it cannot breathe) the event carries the
 * air the original would use, and the entity uses what the event leaves; where its air comes back
 * (it can breathe) the event carries the air the original would give back, and that amount is
 * added, up to the maximum. Without a listener the original runs as it is.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.event.entity.living.LivingBreatheEvent;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Löst im Luft-Tick von {@link LivingEntity#baseTick} {@code LivingBreatheEvent} aus. */
@Mixin(LivingEntity.class)
public abstract class AtemMixin {

    @WrapOperation(method = "baseTick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;decreaseAirSupply(I)I"))
    private int neofab$luftVerbrauchen(LivingEntity entitaet, int luft, Operation<Integer> original) {
        int danach = original.call(entitaet, luft);
        if (!Bus.GLOBAL.hat(LivingBreatheEvent.class)) return danach;
        return luft - CommonHooks.onLivingBreathe(entitaet, false, luft - danach, 0).getConsumeAirAmount();
    }

    @WrapOperation(method = "baseTick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;increaseAirSupply(I)I"))
    private int neofab$luftHolen(LivingEntity entitaet, int luft, Operation<Integer> original) {
        int danach = original.call(entitaet, luft);
        if (!Bus.GLOBAL.hat(LivingBreatheEvent.class)) return danach;
        int zufuhr = CommonHooks.onLivingBreathe(entitaet, true, 0, danach - luft).getRefillAirAmount();
        return Math.min(luft + zufuhr, entitaet.getMaxAirSupply());
    }
}
