// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/** The client's handler of game packets. */
public interface ClientGamePacketListener extends PacketListener {
    void handleLogin(ClientboundLoginPacket packet);

    void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet);

    void handleRespawn(ClientboundRespawnPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleAnimate(ClientboundAnimatePacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerSetData(ClientboundContainerSetDataPacket packet);

    void handleSetCursorItem(ClientboundSetCursorItemPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleGameEvent(ClientboundGameEventPacket packet);

    void handleSetTime(ClientboundSetTimePacket packet);

    void handleSetHealth(ClientboundSetHealthPacket packet);

    void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet);

    void handleSetHeldSlot(ClientboundSetHeldSlotPacket packet);

    void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet);

    void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet);

    /**
     * Declared directly on this interface in this stub; in Minecraft the method comes from
     * ClientCommonPacketListener, which ClientGamePacketListener extends.
     */
    void handleCustomPayload(ClientboundCustomPayloadPacket packet);
}
