// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A client's request to respawn or to get its statistics. */
public record ServerboundClientCommandPacket(Action action) implements Packet<ServerGamePacketListener> {
    public Action getAction() {
        return action;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleClientCommand(this);
    }

    public enum Action {
        PERFORM_RESPAWN,
        REQUEST_STATS
    }
}
