// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** The server side of one player's connection. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private final CommonListenerCookie cookie;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.cookie = cookie;
    }

    public Connection getConnection() {
        return connection;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public CommonListenerCookie cookie() {
        return cookie;
    }

    /** Sends a packet through the player's connection; the client listening on it (the integrated server's own, where the player joined from it) handles it at once. */
    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** Sends a mod payload (NeoForge's form) as a custom payload packet. */
    public void send(CustomPacketPayload payload) {
        send(new ClientboundCustomPayloadPacket(payload));
    }

    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    /** A dead player asking to respawn respawns through the player list; the connection's player is the new one. */
    @Override
    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.getAction() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.getHealth() <= 0.0F) {
            player = server.getPlayerList().respawn(player, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void handleClientTickEnd(ServerboundClientTickEndPacket packet) {
    }

    /** A player's action: the hand swap, the release of the item in use and the start of digging at a block (through
     *  the game mode) are carried out; the rest of digging and dropping go nowhere here. */
    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        if (packet.getAction() == ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND && !player.isSpectator()) {
            ItemStack offhand = player.getItemInHand(InteractionHand.OFF_HAND);
            player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
            player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
            player.stopUsingItem();
        } else if (packet.getAction() == ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM) {
            player.releaseUsingItem();
        } else if (packet.getAction() == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            player.gameMode.handleBlockBreakAction(packet.getPos(), packet.getAction(), packet.getDirection());
        }
    }

    /** The client's input keys: the player keeps them, and holds its shift key as the client does. */
    @Override
    public void handlePlayerInput(ServerboundPlayerInputPacket packet) {
        player.setLastClientInput(packet.input());
        player.setShiftKeyDown(packet.input().shift());
    }

    /** The client's selected hotbar slot: the player selects it too (one outside the hotbar is ignored). */
    @Override
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (Inventory.isHotbarSlot(packet.slot())) player.getInventory().setSelectedSlot(packet.slot());
    }

    /** The client's player uses the item in a hand: through its game mode (an empty hand uses nothing). */
    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        player.resetLastActionTime();
        ItemStack stack = player.getItemInHand(packet.getHand());
        if (!stack.isEmpty()) player.gameMode.useItem(player, player.level(), stack, packet.getHand());
    }

    /** The client's player used the item in a hand on a block: its game mode uses it on the server. */
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        player.resetLastActionTime();
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(packet.getHand()), packet.getHand(), packet.getHitResult());
    }

    /** The client closed the screen of the open menu: the player's menu is put away. */
    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.containerId()) player.doCloseContainer();
    }

    /** The client clicked a slot of the open menu: the click acts on the player's menu here too, and the client is
     *  sent what changed. */
    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        if (player.containerMenu.containerId != packet.containerId() || player.isSpectator()) return;
        player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
        player.containerMenu.broadcastChanges();
    }

    /** The client clicked a button of the open menu's screen: the menu takes the click, and one it took sends its changes. */
    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        if (player.containerMenu.containerId != packet.containerId() || player.isSpectator()) return;
        if (player.containerMenu.clickMenuButton(player, packet.buttonId())) player.containerMenu.broadcastChanges();
    }

    /** The client's player swung a hand: the server's player swings it too. */
    @Override
    public void handleAnimate(ServerboundSwingPacket packet) {
        player.resetLastActionTime();
        player.swing(packet.hand());
    }
}
