/*
 * Hands the respawn destination the respawn path asks for to DeathRespawnService.select, which
 * gives the ring around the recovery backpack when the player chose it on the death screen, and
 * the native destination otherwise.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.respawn.DeathRespawnService;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerPlayer.class)
abstract class DeathRespawnSelectMixin {
    @WrapMethod(method = "findRespawnPositionAndUseSpawnBlock(ZLnet/minecraft/world/level/portal/TeleportTransition$PostTeleportTransition;)"
            + "Lnet/minecraft/world/level/portal/TeleportTransition;", require = 1, allow = 1)
    private TeleportTransition dtc$recoveryDestination(boolean useCharge, TeleportTransition.PostTeleportTransition post,
            Operation<TeleportTransition> original) {
        return DeathRespawnService.select((ServerPlayer) (Object) this, useCharge, post,
                () -> original.call(useCharge, post));
    }
}
