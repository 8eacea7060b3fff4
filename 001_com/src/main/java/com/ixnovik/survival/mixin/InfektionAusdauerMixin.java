/*
 * Multiplies the stamina recovery factor computed on each player tick by an infection factor for
 * that player.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.engine.InfektionAusdauer;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Verrechnet die Infektions-Einbuße mit dem Ergebnis von
 * {@code ReferenceStaminaRules.recoveryFactor} in {@code SurvivalEngine.tickPlayer},
 * ohne {@code SurvivalEngine.java} zu berühren.
 */
@Mixin(targets = "com.ixnovik.survival.engine.SurvivalEngine")
abstract class InfektionAusdauerMixin {
    /**
     * The handler is static to match the static tickPlayer. argsOnly takes the method's
     * ServerPlayer parameter rather than a local.
     */
    @ModifyExpressionValue(
            method = "tickPlayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/ixnovik/survival/engine/ReferenceStaminaRules;recoveryFactor(Lcom/ixnovik/survival/engine/ReferenceStaminaRules$Movement;Z)F"))
    private static float b7$infektion(float recoveryFactor,
                                      @Local(argsOnly = true) ServerPlayer player) {
        // Worked example: a recovery factor of 0.8 and an infection factor of 0.5 give 0.4, while
        // an infection factor of 1 leaves recovery unchanged.
        return recoveryFactor * InfektionAusdauer.faktor(player);
    }
}
