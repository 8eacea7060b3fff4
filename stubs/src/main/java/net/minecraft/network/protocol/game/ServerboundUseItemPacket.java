// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** A client's use of the item in a hand. */
public record ServerboundUseItemPacket(InteractionHand hand, int sequence, float yRot, float xRot)
        implements Packet<ServerGamePacketListener> {
    public InteractionHand getHand() {
        return hand;
    }

    public int getSequence() {
        return sequence;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleUseItem(this);
    }
}
