// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/** A client's use of the item in a hand on a block. */
public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult blockHit, int sequence)
        implements Packet<ServerGamePacketListener> {
    public InteractionHand getHand() {
        return hand;
    }

    public BlockHitResult getHitResult() {
        return blockHit;
    }
}
