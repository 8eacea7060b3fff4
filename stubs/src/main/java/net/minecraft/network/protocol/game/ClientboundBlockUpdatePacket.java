// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;

/** Tells a client the current state of one block of a level. */
public record ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) implements Packet<ClientGamePacketListener> {
    public BlockPos getPos() {
        return pos;
    }
}
