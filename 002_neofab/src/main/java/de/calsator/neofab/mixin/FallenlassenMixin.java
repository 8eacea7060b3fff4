/*
 * Catches the item entities that a block drops on a server level and hands them as one list to the
 * block-drops handling instead of spawning each one. The dropResources wrapper puts a fresh list
 * into a per-thread slot. While the original runs, popResource's addFreshEntity call is
 * redirected, and each ItemEntity goes into that list. Afterwards the slot is restored and the
 * list is passed on with the position, state, block entity, breaker and tool.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Löst wie NeoForge {@code BlockDropsEvent} aus, wenn ein abgebauter Block seine Beute fallen lässt
 *  ({@code dropResources}): die Gegenstands-Entitäten, die {@code popResource} dabei in die Welt brächte, werden
 *  aufgefangen und gehen über {@code CommonHooks.handleBlockDrops} in die Welt. */
@Mixin(Block.class)
public abstract class FallenlassenMixin {
    /** Die aufgefangenen Gegenstände des laufenden {@code dropResources}, je Thread; sonst null. */
    @Unique
    private static final ThreadLocal<List<ItemEntity>> neofab$aufgefangen = new ThreadLocal<>();

    @WrapMethod(method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;"
            + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;"
            + "Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V")
    private static void neofab$fallenlassen(BlockState zustand, Level welt, BlockPos pos, BlockEntity blockEntity,
                                            Entity brecher, ItemStack werkzeug, Operation<Void> original) {
        // Client levels, or a bus with no listener, run the original untouched, and the slot stays
        // unset so popResource spawns items normally.
        if (!(welt instanceof ServerLevel server) || !Bus.GLOBAL.hat(BlockDropsEvent.class)) {
            original.call(zustand, welt, pos, blockEntity, brecher, werkzeug);
            return;
        }
        // The outer list is saved, so a nested dropResources on the same thread collects into its
        // own list and the outer one resumes afterwards.
        List<ItemEntity> vorige = neofab$aufgefangen.get();
        List<ItemEntity> beute = new ArrayList<>();
        neofab$aufgefangen.set(beute);
        try {
            original.call(zustand, welt, pos, blockEntity, brecher, werkzeug);
        } finally {
            // Restoring in finally means an exception in the original cannot leave a list in the
            // slot that would swallow later drops.
            if (vorige == null) neofab$aufgefangen.remove(); else neofab$aufgefangen.set(vorige);
        }
        CommonHooks.handleBlockDrops(server, pos, zustand, blockEntity, beute, brecher, werkzeug);
    }

    @WrapOperation(method = "popResource(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private static boolean neofab$auffangen(Level welt, Entity entitaet, Operation<Boolean> original) {
        List<ItemEntity> beute = neofab$aufgefangen.get();
        // Outside a wrapped call, or for entities that are not items, the world's own
        // addFreshEntity runs. A caught item reports true as if it had been added.
        if (beute == null || !(entitaet instanceof ItemEntity gegenstand)) return original.call(welt, entitaet);
        beute.add(gegenstand);
        return true;
    }
}
