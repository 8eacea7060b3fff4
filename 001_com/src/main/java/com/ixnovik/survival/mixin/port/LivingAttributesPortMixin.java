/*
 * Two injections into LivingEntity. One swaps a jump literal for an attribute value. The other
 * rewrites a float local right after its first store that follows the enchantment lookup.
 */
package com.ixnovik.survival.mixin.port;

import com.ixnovik.survival.port.PortAttributes;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Slice;

/** Applies the jump strength and water movement efficiency attributes. */
@Mixin(LivingEntity.class)
public abstract class LivingAttributesPortMixin {

    /**
     * The original 0.42F is ignored and the attribute value becomes the whole result, not a
     * multiplier applied to 0.42.
     */
    @ModifyConstant(method = "m_6118_()F", constant = @Constant(floatValue = 0.42F),
            require = 1, allow = 1)
    private float dtc$jumpStrength(float original) {
        return (float) PortAttributes.value((LivingEntity) (Object) this,
                PortAttributes.JUMP_STRENGTH);
    }

    /**
     * The slice starts at the EnchantmentHelper.m_44922_ call, so only the first store to local 11
     * after that call is changed.
     */
    @ModifyVariable(method = "m_7023_(Lnet/minecraft/world/phys/Vec3;)V", at = @At(value = "STORE", ordinal = 0),
            slice = @Slice(from = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/enchantment/EnchantmentHelper;m_44922_(Lnet/minecraft/world/entity/LivingEntity;)I")),
            index = 11, require = 1, allow = 1)
    private float dtc$waterMovementEfficiency(float speed) {
        double multiplier = PortAttributes.value((LivingEntity) (Object) this,
                PortAttributes.WATER_MOVEMENT_EFFICIENCY);
        // Adds three times a positive multiplier and caps the result at 3. Speed 1.0 with 0.5
        // gives 2.5, and speed 2.0 with 1.0 gives 5.0, capped to 3.0. A zero or negative
        // multiplier leaves the speed unchanged.
        return multiplier > 0.0D ? Math.min(3.0F, speed + 3.0F * (float) multiplier) : speed;
    }
}
