/*
 * The inner steps of a tracked bow or crossbow shot in ProjectileWeaponItem: turning the drawn
 * ammo into the projectile stack (the call, its body and its one split), the firing body, the
 * projectile's spawn and the weapon's wear, each handed to UnseenBowShot.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.UnseenBowShot;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Calls nest in this order: ammoCall around draw's call, ammoBody around useAmmo's body, and split
 * inside that body; shootBody wraps shoot's body, and spawnCall and wear sit inside it.
 */
@Mixin(ProjectileWeaponItem.class)
abstract class UnseenBowAmmoMixin {
    /**
     * USE_AMMO names the wrapped method and also builds the call target in draw, so the call wrap
     * and the body wrap cannot drift apart.
     */
    private static final String USE_AMMO = "useAmmo(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/LivingEntity;Z)Lnet/minecraft/world/item/ItemStack;";
    /**
     * Both shoot handlers are instance methods, because shoot is an instance method of
     * ProjectileWeaponItem.
     */
    private static final String SHOOT = "shoot(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/ItemStack;Ljava/util/List;FFZLnet/minecraft/world/entity/LivingEntity;)V";

    /**
     * require = 1 with no allow, so every matching useAmmo call site in draw is wrapped, not just
     * one.
     */
    @WrapOperation(method = "draw(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/LivingEntity;)Ljava/util/List;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ProjectileWeaponItem;" + USE_AMMO),
            require = 1)
    private static ItemStack dtc$unseenAmmoCall(ItemStack weapon, ItemStack ammo, LivingEntity entity,
                                                boolean intangible, Operation<ItemStack> original) {
        // ammoCall sees the call from draw's side; its supplier enters useAmmo, whose body is
        // wrapped below, so ammoBody runs inside it.
        return UnseenBowShot.ammoCall(weapon, ammo, entity, intangible,
                () -> original.call(weapon, ammo, entity, intangible));
    }

    /**
     * A body wrap fires for every caller of useAmmo, including callers other than draw.
     */
    @WrapMethod(method = USE_AMMO)
    private static ItemStack dtc$unseenAmmoBody(ItemStack weapon, ItemStack ammo, LivingEntity entity,
                                                boolean intangible, Operation<ItemStack> original) {
        // The intangible flag goes to ammoBody and to the original unchanged.
        return UnseenBowShot.ammoBody(weapon, ammo, entity, intangible,
                () -> original.call(weapon, ammo, entity, intangible));
    }

    /**
     * No allow here either, so each split(int) call inside useAmmo is wrapped.
     */
    @WrapOperation(method = USE_AMMO,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;split(I)Lnet/minecraft/world/item/ItemStack;"),
            require = 1)
    private static ItemStack dtc$unseenSplit(ItemStack source, int size, Operation<ItemStack> original) {
        // The stack split returns replaces the one useAmmo would have split off, so it is what
        // useAmmo goes on to use.
        return UnseenBowShot.split(source, size, () -> original.call(source, size));
    }

    /**
     * velocity, inaccuracy and crit are not given to shootBody; they reach only the original call.
     */
    @WrapMethod(method = SHOOT)
    private void dtc$unseenShootBody(ServerLevel level, LivingEntity entity, InteractionHand hand,
                                     ItemStack weapon, List<ItemStack> projectiles, float velocity,
                                     float inaccuracy, boolean crit, LivingEntity target,
                                     Operation<Void> original) {
        // The whole shoot body runs inside this supplier, including the spawnCall and wear wraps
        // below.
        UnseenBowShot.shootBody(level, entity, hand, weapon, projectiles,
                () -> original.call(level, entity, hand, weapon, projectiles, velocity, inaccuracy,
                        crit, target));
    }

    /**
     * spawnProjectile's own body is wrapped by UnseenArrowSpawnMixin, so spawnBody and insert run
     * inside this supplier.
     */
    @WrapOperation(method = SHOOT,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/projectile/Projectile;spawnProjectile(Lnet/minecraft/world/entity/projectile/Projectile;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;Ljava/util/function/Consumer;)Lnet/minecraft/world/entity/projectile/Projectile;"),
            require = 1, allow = 1)
    private Projectile dtc$unseenSpawnCall(Projectile projectile, ServerLevel level, ItemStack source,
                                           Consumer<Projectile> shot, Operation<Projectile> original) {
        // The projectile spawnCall returns replaces what spawnProjectile returned to shoot.
        return UnseenBowShot.spawnCall(projectile, level, source,
                () -> original.call(projectile, level, source, shot));
    }

    @WrapOperation(method = SHOOT,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;hurtAndBreak(ILnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;)V"),
            require = 1, allow = 1)
    private void dtc$unseenWear(ItemStack weapon, int amount, LivingEntity entity, EquipmentSlot slot,
                                Operation<Void> original) {
        // The wear decision is UnseenBowShot's; the supplier forwards amount, entity and slot
        // unchanged.
        UnseenBowShot.wear(weapon, amount, entity, slot, () -> original.call(weapon, amount, entity, slot));
    }
}
