// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Sets the stack the client's player carries on the cursor in its open menu. */
public record ClientboundSetCursorItemPacket(ItemStack contents) implements Packet<ClientGamePacketListener> {
    public ClientboundSetCursorItemPacket {
        contents = contents.copy();
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetCursorItem(this);
    }
}
