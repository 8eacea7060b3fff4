/*
 * For living entities, scales the int local at index 2 of Entity.m_20254_ by the BURNING_TIME
 * attribute at the point just before field f_19831_ is read; all other entities keep the value as
 * passed.
 */
package com.ixnovik.survival.mixin.port;

import com.ixnovik.survival.port.PortAttributes;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Entity.class)
public abstract class EntityBurningTimeMixin {

    @ModifyVariable(method = "m_20254_(I)V", at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/entity/Entity;f_19831_:I", opcode = Opcodes.GETFIELD),
            index = 2, require = 1, allow = 1)
    private int dtc$burningTime(int ticks) {
        if ((Object) this instanceof LivingEntity living) {
            double multiplier = PortAttributes.value(living, PortAttributes.BURNING_TIME);
            // A multiplier of exactly 1.0 skips the conversion, so the ticks pass through
            // unchanged; otherwise 100 ticks at 0.5 gives 50.0, which Mth.m_14107_ turns back into
            // an int.
            if (multiplier != 1.0D) {
                return Mth.m_14107_(ticks * multiplier);
            }
        }
        return ticks;
    }
}
