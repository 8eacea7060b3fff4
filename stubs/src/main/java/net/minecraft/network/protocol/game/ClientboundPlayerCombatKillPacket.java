// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Tells a client its player died, with the death message. */
public record ClientboundPlayerCombatKillPacket(int playerId, Component message) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerCombatKill(this);
    }
}
