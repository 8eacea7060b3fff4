/*
 * Posts LivingSwapItemsEvent.Hands where the server carries out a player's swap-hands action
 * (handlePlayerAction, SWAP_ITEM_WITH_OFFHAND): before the swap reads the off-hand item, the first
 * getItemInHand call of the method. A cancelled event leaves both hands as they are.
 */
package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.event.entity.living.LivingSwapItemsEvent;

import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst beim Tausch der Hände auf dem Server {@code LivingSwapItemsEvent.Hands} aus. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class HaendeTauschMixin {
    @Shadow
    public ServerPlayer player;

    @Inject(method = "handlePlayerAction", cancellable = true, at = @At(value = "INVOKE", ordinal = 0,
            target = "Lnet/minecraft/server/level/ServerPlayer;getItemInHand(Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/item/ItemStack;"))
    private void neofab$haendeTauschen(ServerboundPlayerActionPacket paket, CallbackInfo ci) {
        if (Bus.GLOBAL.hat(LivingSwapItemsEvent.Hands.class)
                && CommonHooks.onLivingSwapHandItems(player).isCanceled()) {
            ci.cancel();
        }
    }
}
