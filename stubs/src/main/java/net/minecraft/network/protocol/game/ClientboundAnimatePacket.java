// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** An entity's animation (a swing of the main hand is 0, of the off hand 3) shown on clients. */
public record ClientboundAnimatePacket(int id, int action) implements Packet<ClientGamePacketListener> {
    public ClientboundAnimatePacket(Entity entity, int action) {
        this(entity.getId(), action);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAnimate(this);
    }
}
