/*
 * A bow release runs inside UnseenBowShot.bow; its ammo draw and its shot are the steps the shot
 * frame follows (UnseenBowAmmoMixin and UnseenArrowSpawnMixin follow the inner ones).
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.UnseenBowShot;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The draw and shoot call wraps sit inside releaseUsing's body, so they run only while the
 * supplier given to UnseenBowShot.bow is running.
 */
@Mixin(BowItem.class)
abstract class UnseenBowReleaseMixin {
    /**
     * remaining is not given to bow; only the original call receives it.
     */
    @WrapMethod(method = "releaseUsing(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;I)Z")
    private boolean dtc$unseenBow(ItemStack weapon, Level level, LivingEntity entity, int remaining,
                                  Operation<Boolean> original) {
        // The boolean bow returns becomes releaseUsing's result.
        return UnseenBowShot.bow(weapon, level, entity,
                () -> original.call(weapon, level, entity, remaining));
    }

    /**
     * draw's body holds the useAmmo call that UnseenBowAmmoMixin wraps, so ammoCall, ammoBody and
     * split run inside this supplier.
     */
    @WrapOperation(method = "releaseUsing(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;I)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/BowItem;draw(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/LivingEntity;)Ljava/util/List;"),
            require = 1, allow = 1)
    private List<ItemStack> dtc$unseenDraw(ItemStack weapon, ItemStack ammo, LivingEntity entity,
                                           Operation<List<ItemStack>> original) {
        // The list draw returns replaces the drawn projectile stacks that releaseUsing goes on to
        // use.
        return UnseenBowShot.draw(weapon, ammo, entity, () -> original.call(weapon, ammo, entity));
    }

    /**
     * shoot is an instance call, so the receiving BowItem arrives as the first parameter and must
     * be passed first to original.call.
     */
    @WrapOperation(method = "releaseUsing(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;I)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/BowItem;shoot(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/ItemStack;Ljava/util/List;FFZLnet/minecraft/world/entity/LivingEntity;)V"),
            require = 1, allow = 1)
    private void dtc$unseenShoot(BowItem item, ServerLevel level, LivingEntity entity,
                                 InteractionHand hand, ItemStack weapon, List<ItemStack> projectiles,
                                 float velocity, float inaccuracy, boolean crit, LivingEntity target,
                                 Operation<Void> original) {
        // shootCall is handed target but not velocity, inaccuracy or crit; its supplier enters
        // shoot, whose body wrap in UnseenBowAmmoMixin calls shootBody.
        UnseenBowShot.shootCall(level, entity, hand, weapon, projectiles, target,
                () -> original.call(item, level, entity, hand, weapon, projectiles, velocity,
                        inaccuracy, crit, target));
    }
}
