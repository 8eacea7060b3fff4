/*
 * Wraps the game mode's useItem in handleUseItem in one BowBookUseSync scope per use-item request:
 * the scope opens for the request's hand and stack, the use runs inside it (where the bow book's
 * start reports its shortened draw), and its result confirms the scope before it closes, so the
 * client gets the start payload only for a draw that really began.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.specialbook.BowBookUseSync;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class BowBookUseSyncMixin {
    @WrapOperation(
            method = "handleUseItem(Lnet/minecraft/network/protocol/game/ServerboundUseItemPacket;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayerGameMode;useItem(Lnet/minecraft/server/level/ServerPlayer;"
                            + "Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;"
                            + "Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;"),
            require = 1,
            allow = 1)
    private InteractionResult dtc$bowBookStart(ServerPlayerGameMode gameMode, ServerPlayer player, Level level,
            ItemStack stack, InteractionHand hand, Operation<InteractionResult> original,
            @Local(argsOnly = true) ServerboundUseItemPacket request) {
        try (BowBookUseSync.Scope scope = BowBookUseSync.open(player, request, stack, hand)) {
            InteractionResult result = original.call(gameMode, player, level, stack, hand);
            scope.confirm(result);
            return result;
        }
    }
}
