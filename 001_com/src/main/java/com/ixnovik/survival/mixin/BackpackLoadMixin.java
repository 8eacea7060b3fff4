/*
 * Wraps Entity.load so that for server players the vanilla load runs inside a BackpackLifecycle
 * load frame. beginLoad runs before the load and finishLoad after it.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.equipment.BackpackLifecycle;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
public abstract class BackpackLoadMixin {
    @WrapMethod(method = "load(Lnet/minecraft/world/level/storage/ValueInput;)V")
    private void dtc$preserveBackpackLoad(ValueInput input, Operation<Void> original) {
        // Any entity that is not a server player loads unchanged.
        if (!((Object) this instanceof ServerPlayer player)) {
            original.call(input);
            return;
        }

        BackpackLifecycle.LoadFrame frame = BackpackLifecycle.beginLoad(player, input);
        boolean completed = false;
        try {
            original.call(input);
            completed = true;
        } finally {
            // Runs even when loading throws; completed then stays false, and the exception still
            // propagates after finishLoad returns.
            BackpackLifecycle.finishLoad(frame, completed);
        }
    }
}
