// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The server's handler of game packets. */
public interface ServerGamePacketListener extends PacketListener {
    void handleContainerClose(ServerboundContainerClosePacket packet);

    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handleClientCommand(ServerboundClientCommandPacket packet);

    void handleUseItem(ServerboundUseItemPacket packet);

    void handlePlayerAction(ServerboundPlayerActionPacket packet);

    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);

    void handlePlayerInput(ServerboundPlayerInputPacket packet);

    void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet);

    void handleClientTickEnd(ServerboundClientTickEndPacket packet);

    void handleAnimate(ServerboundSwingPacket packet);
}
