/*
 * Tracks the sized-workbench state that the server reports for the crafting menu the client has
 * open, and sends the matching requests. open records the menu and connection and asks the server
 * for an initial state. The registered handler stores incoming State payloads only if they still
 * match that menu. view exposes the state only once it carries a real ticket. craft sends one
 * quote selection at a time and uses pending to block further sends until the next State arrives.
 * Logout resets everything.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.station.SizedWorkbenchNetwork;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.CraftingMenu;

@EventBusSubscriber(modid = "b7_survival", value = Dist.CLIENT)
final class ClientSizedWorkbench {
    /**
     * menu, connection and state form one session; state is only trusted while the first two still
     * match the client.
     */
    private static CraftingMenu menu;
    private static ClientPacketListener connection;
    private static SizedWorkbenchNetwork.State state;
    /**
     * True between sending a craft request and receiving the next matching State.
     */
    private static boolean pending;

    private ClientSizedWorkbench() {
    }

    @SubscribeEvent
    public static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(SizedWorkbenchNetwork.State.TYPE, (payload, context) -> {
            Minecraft minecraft = Minecraft.getInstance();
            // A payload is kept only if the recorded menu is still open under the same connection
            // and has the same container id, so late replies for a closed menu are ignored.
            if (menu != null
                && minecraft.getConnection() == connection
                && minecraft.player != null
                && minecraft.player.containerMenu == menu
                && payload.containerId() == menu.containerId) {
                state = payload;
                // Any accepted State ends the wait, including one that does not reflect the craft.
                pending = false;
            }
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        menu = null;
        connection = null;
        state = null;
        pending = false;
    }

    static void open(CraftingMenu opened) {
        ClientPacketListener current = Minecraft.getInstance().getConnection();
        // Reopening the same menu on the same connection keeps the existing state and sends no new
        // request.
        if (opened == menu && current == connection) {
            return;
        }
        menu = opened;
        connection = current;
        state = null;
        pending = false;
        // The request is sent only if the server has registered both payload channels. NO_TICKET
        // with index -1 marks a request for state, not a craft.
        if (current != null
            && NetworkRegistry.hasChannel(current, SizedWorkbenchNetwork.Request.TYPE.id())
            && NetworkRegistry.hasChannel(current, SizedWorkbenchNetwork.State.TYPE.id())) {
            ClientPacketDistributor.sendToServer(
                new SizedWorkbenchNetwork.Request(opened.containerId, SizedWorkbenchNetwork.NO_TICKET, -1));
        }
    }

    static SizedWorkbenchNetwork.State view(CraftingMenu opened) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns null until a State with a real ticket has arrived for this exact open menu and
        // connection.
        return opened == menu
            && minecraft.player != null
            && minecraft.player.containerMenu == opened
            && minecraft.getConnection() == connection
            && state != null
            && !state.ticket().equals(SizedWorkbenchNetwork.NO_TICKET)
                ? state
                : null;
    }

    static boolean pending() {
        return pending;
    }

    static void craft(CraftingMenu opened, SizedWorkbenchNetwork.Quote quote) {
        SizedWorkbenchNetwork.State current = view(opened);
        // Only one craft may be in flight; further calls are dropped until a State clears pending.
        if (current == null || pending) {
            return;
        }
        // The quote is matched with equals against the current quotes, and its position is sent
        // together with the ticket.
        int index = current.quotes().indexOf(quote);
        if (index < 0) {
            return;
        }
        pending = true;
        ClientPacketDistributor.sendToServer(
            new SizedWorkbenchNetwork.Request(opened.containerId, current.ticket(), index));
    }
}
