/*
 * When the server tells the client its player died, DeathRespawnClient.open may show the recovery
 * death screen instead of the vanilla one; the vanilla handling runs only when it does not.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.DeathRespawnClient;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
abstract class DeathRespawnScreenMixin {
    @Inject(method = "handlePlayerCombatKill(Lnet/minecraft/network/protocol/game/ClientboundPlayerCombatKillPacket;)V",
            at = @At("HEAD"), cancellable = true)
    private void dtc$recoveryDeathScreen(ClientboundPlayerCombatKillPacket packet, CallbackInfo callback) {
        if (DeathRespawnClient.open((ClientPacketListener) (Object) this, packet)) callback.cancel();
    }
}
