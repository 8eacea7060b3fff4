/*
 * A projectile's spawn (its body, and the entity's insertion into the level in it) as the steps a
 * tracked bow or crossbow shot ends with (UnseenBowShot.spawnBody, insert).
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.UnseenBowShot;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Both handlers are static because spawnProjectile is a static method on Projectile, so they hold
 * no per-instance state.
 */
@Mixin(Projectile.class)
abstract class UnseenArrowSpawnMixin {
    /**
     * One shared descriptor keeps the body wrap and the call wrap on the same spawnProjectile
     * overload.
     */
    private static final String SPAWN = "spawnProjectile(Lnet/minecraft/world/entity/projectile/Projectile;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;Ljava/util/function/Consumer;)Lnet/minecraft/world/entity/projectile/Projectile;";

    /**
     * spawnBody receives the projectile, level and source stack, but not the shot consumer, which
     * only the supplier forwards to the original.
     */
    @WrapMethod(method = SPAWN)
    private static Projectile dtc$unseenSpawnBody(Projectile projectile, ServerLevel level,
                                                  ItemStack source, Consumer<Projectile> shot,
                                                  Operation<Projectile> original) {
        return UnseenBowShot.spawnBody(projectile, level, source,
                () -> original.call(projectile, level, source, shot));
    }

    /**
     * addFreshEntity is called from spawnProjectile's body, so this wrap runs inside the supplier
     * that spawnBody is handed, if spawnBody runs it.
     */
    @WrapOperation(method = SPAWN,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"),
            require = 1, allow = 1)
    private static boolean dtc$unseenInsert(ServerLevel level, Entity entity, Operation<Boolean> original) {
        // The boolean insert returns replaces addFreshEntity's result as spawnProjectile sees it.
        return UnseenBowShot.insert(level, entity, () -> original.call(level, entity));
    }
}
