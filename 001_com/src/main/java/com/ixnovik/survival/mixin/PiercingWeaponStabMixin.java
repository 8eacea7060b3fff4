/*
 * Gives SpearStabService first say over every PiercingWeapon attack: when stab returns true the
 * vanilla attack is cancelled, otherwise it runs unchanged.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.SpearStabService;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.PiercingWeapon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PiercingWeapon.class)
abstract class PiercingWeaponStabMixin {
    /**
     * HEAD placement means stab runs before any vanilla attack work; exactly one injection point
     * must match at load.
     */
    @Inject(method = "attack(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;)V",
            at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private void dtc$spearStab(LivingEntity attacker, EquipmentSlot slot,
                               CallbackInfo callback) {
        if (SpearStabService.stab((PiercingWeapon)(Object) this, attacker, slot)) {
            callback.cancel();
        }
    }
}
