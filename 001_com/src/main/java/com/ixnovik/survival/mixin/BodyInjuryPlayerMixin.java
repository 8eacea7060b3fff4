/*
 * The player's own damage steps BodyInjuryProducer follows for a running attack: the body of
 * Player.actuallyHurt and its health write.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.injury.BodyInjuryProducer;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands Player.actuallyHurt and its setHealth call to BodyInjuryProducer, each with a callback
 * that runs the original step. The body wrap encloses the health wrap, so the producer sees the
 * health write while its body step for the same player and source is open.
 */
@Mixin(Player.class)
abstract class BodyInjuryPlayerMixin {
    @WrapMethod(method = "actuallyHurt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)V")
    private void dtc$injuryBody(ServerLevel level, DamageSource source, float amount,
                                Operation<Void> original) {
        // The producer gets only the player and source; level and amount are captured for the
        // original call.
        BodyInjuryProducer.actualBody((Player) (Object) this, source,
                () -> original.call(level, source, amount));
    }

    /**
     * require = 1 makes loading fail if actuallyHurt has no setHealth call.
     */
    @WrapOperation(method = "actuallyHurt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;setHealth(F)V"),
            require = 1)
    private void dtc$injuryHealth(Player player, float value, Operation<Void> original) {
        // The producer feeds the consumer the health to write, which may differ from value; the
        // original setHealth runs only when the producer calls it.
        BodyInjuryProducer.health(player, value, health -> original.call(player, health));
    }
}
