// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * Tells a client the server placed its player: the player's entity id, the dimension it is in and its game mode. The login
 * phase before it (which gives the client its profile) is not stood in, so the player's UUID comes with it.
 */
public record ClientboundLoginPacket(int playerId, UUID playerUuid, ResourceKey<Level> dimension, GameType gameType)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLogin(this);
    }
}
