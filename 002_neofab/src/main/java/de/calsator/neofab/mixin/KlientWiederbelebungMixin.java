/*
 * Posts ClientPlayerNetworkEvent.Clone when the respawn packet has replaced the local player by a
 * new object, with the old and new player and the connection, as NeoForge does at the end of
 * ClientPacketListener.handleRespawn.
 */
package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst {@link ClientPlayerNetworkEvent.Clone} aus, wenn das Wiederbelebungspaket den lokalen
 *  Spieler durch ein neues Objekt ersetzt hat. */
@Mixin(ClientPacketListener.class)
public abstract class KlientWiederbelebungMixin {
    /** Der Spieler vor dem Paket. */
    @Unique
    private LocalPlayer neofab$alterSpieler;

    @Inject(method = "handleRespawn", at = @At("HEAD"))
    private void neofab$vorher(ClientboundRespawnPacket paket, CallbackInfo ci) {
        this.neofab$alterSpieler = Minecraft.getInstance().player;
    }

    @Inject(method = "handleRespawn", at = @At("RETURN"))
    private void neofab$nachher(ClientboundRespawnPacket paket, CallbackInfo ci) {
        LocalPlayer alt = this.neofab$alterSpieler;
        LocalPlayer neu = Minecraft.getInstance().player;
        this.neofab$alterSpieler = null;
        if (alt != null && neu != null && neu != alt) {
            Bus.GLOBAL.post(new ClientPlayerNetworkEvent.Clone(alt, neu, neu.connection.getConnection()));
        }
    }
}
