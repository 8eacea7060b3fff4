/*
 * A crossbow shot runs inside UnseenBowShot.crossbow; taking its charged projectiles off the
 * crossbow and firing them are the steps the shot frame follows.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.UnseenBowShot;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Same frame shape as the bow release: a body wrap around performShooting, with call wraps inside
 * it that run only while that body's supplier runs.
 */
@Mixin(CrossbowItem.class)
abstract class UnseenCrossbowShotMixin {
    /**
     * One shared descriptor keeps all three handlers on the same performShooting overload.
     */
    private static final String PERFORM = "performShooting(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/ItemStack;FFLnet/minecraft/world/entity/LivingEntity;)V";

    /**
     * power and uncertainty reach only the original; crossbow gets the weapon, level, entity and
     * hand.
     */
    @WrapMethod(method = PERFORM)
    private void dtc$unseenCrossbow(Level level, LivingEntity entity, InteractionHand hand,
                                    ItemStack weapon, float power, float uncertainty,
                                    LivingEntity target, Operation<Void> original) {
        // crossbow takes the weapon first, but the lambda restores performShooting's own argument
        // order for the original.
        UnseenBowShot.crossbow(weapon, level, entity, hand,
                () -> original.call(level, entity, hand, weapon, power, uncertainty, target));
    }

    /**
     * ItemStack.set is generic, so type and value arrive untyped; allow = 1 means performShooting
     * must hold exactly one set call, and that one is wrapped.
     */
    @WrapOperation(method = PERFORM,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;set(Lnet/minecraft/core/component/DataComponentType;Ljava/lang/Object;)Ljava/lang/Object;"),
            require = 1, allow = 1)
    private Object dtc$unseenCharged(ItemStack stack, DataComponentType<?> type, Object value,
                                     Operation<Object> original) {
        // set returns the component's previous value; whatever charged returns takes its place at
        // the call site.
        return UnseenBowShot.charged(stack, type, value, () -> original.call(stack, type, value));
    }

    /**
     * As with the bow, the receiving CrossbowItem is the first parameter and must lead the
     * forwarded arguments.
     */
    @WrapOperation(method = PERFORM,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/CrossbowItem;shoot(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/ItemStack;Ljava/util/List;FFZLnet/minecraft/world/entity/LivingEntity;)V"),
            require = 1, allow = 1)
    private void dtc$unseenShoot(CrossbowItem item, ServerLevel level, LivingEntity entity,
                                 InteractionHand hand, ItemStack weapon, List<ItemStack> projectiles,
                                 float velocity, float inaccuracy, boolean crit, LivingEntity target,
                                 Operation<Void> original) {
        // The supplier enters shoot, whose body UnseenBowAmmoMixin wraps with shootBody, so
        // shootCall encloses shootBody.
        UnseenBowShot.shootCall(level, entity, hand, weapon, projectiles, target,
                () -> original.call(item, level, entity, hand, weapon, projectiles, velocity,
                        inaccuracy, crit, target));
    }
}
