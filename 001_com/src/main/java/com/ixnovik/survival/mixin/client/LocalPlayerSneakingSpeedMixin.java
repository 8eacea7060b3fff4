/*
 * Adjusts the sneaking speed the local player uses in m_8107_ by the SNEAKING_SPEED port
 * attribute. It wraps the float result of the single EnchantmentHelper call there.
 */
package com.ixnovik.survival.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerSneakingSpeedMixin {

    /**
     * Adds the port SNEAKING_SPEED attribute's deviation from 0.3 to the vanilla
     * sneaking speed value.
     */
    @ModifyExpressionValue(
            method = "m_8107_()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/enchantment/EnchantmentHelper;m_220302_(Lnet/minecraft/world/entity/LivingEntity;)F"
            ),
            require = 1,
            allow = 1
    )
    private float dtc$sneakingSpeed(float original) {
        LocalPlayer self = (LocalPlayer) (Object) this;
        double attr = self.getAttributeValue(Attributes.SNEAKING_SPEED);
        // An attribute value of 0.3 leaves the result unchanged; an original of 0.6 with an
        // attribute of 0.45 gives 0.75.
        return original + (float) (attr - 0.3);
    }
}
