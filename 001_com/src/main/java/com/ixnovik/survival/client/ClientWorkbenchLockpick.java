/*
 * Holds the client copy of the workbench lockpick state for the crafting menu that is open, and
 * sends lockpick requests. accept checks that a payload belongs to this thread, connection, menu,
 * player and dimension, then applies ordering rules. Within one session, identified by the same
 * nonce and menu, updates must move forward. A new session needs an opening number above any seen
 * before. request sends at most one request at a time and waits for the acknowledgement counter to
 * reach it.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.WorkbenchLockpickRequestPayload;
import com.ixnovik.survival.network.WorkbenchLockpickStatePayload;

import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.CraftingMenu;

/** Client read model of the workbench lockpick state for the open crafting menu. */
public final class ClientWorkbenchLockpick {
    private static Object connection;
    private static CraftingMenu menu;
    private static WorkbenchLockpickStatePayload state;
    /**
     * The largest opening number accepted since the last clear; new sessions must exceed it.
     */
    private static long highestOpening;
    /**
     * Zero means no request is outstanding; otherwise it is the acknowledgement number being
     * waited for.
     */
    private static long pending;

    private ClientWorkbenchLockpick() {}

    public static void clear() {
        connection = null;
        menu = null;
        state = null;
        highestOpening = 0;
        pending = 0;
    }

    public static void accept(WorkbenchLockpickStatePayload payload, IPayloadContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        // The open menu must be exactly CraftingMenu, not a subclass, and its container id, player
        // UUID and dimension must all match the payload.
        if (!minecraft.isSameThread()
            || minecraft.player == null
            || minecraft.level == null
            || minecraft.getConnection() == null
            || context.listener() != minecraft.getConnection()
            || context.connection() != minecraft.getConnection().getConnection()
            || !(minecraft.player.containerMenu instanceof CraftingMenu opened)
            || opened.getClass() != CraftingMenu.class
            || opened.containerId != payload.containerId()
            || !payload.player().equals(minecraft.player.getUUID())
            || !payload.dimension().equals(minecraft.level.dimension().identifier())) {
            return;
        }
        // A payload on a different connection first resets all state, including highestOpening.
        if (connection != minecraft.getConnection()) {
            clear();
        }
        if (state != null && menu == opened && state.nonce().equals(payload.nonce())) {
            // Within a session, the opening must stay the same and the update must strictly
            // increase. Revision and acknowledged must not decrease; otherwise the payload is
            // ignored.
            if (payload.opening() != state.opening()
                || payload.update() <= state.update()
                || payload.revision() < state.revision()
                || payload.acknowledged() < state.acknowledged()) {
                return;
            }
        } else if (payload.opening() <= highestOpening) {
            return;
        } else {
            highestOpening = payload.opening();
            menu = opened;
            connection = minecraft.getConnection();
            pending = 0;
        }
        state = payload;
        // The request counts as answered once the server's acknowledged count reaches the number
        // we sent.
        if (pending != 0 && payload.acknowledged() >= pending) {
            pending = 0;
        }
    }

    public static WorkbenchLockpickStatePayload view(CraftingMenu opened) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns null for a dead player, a changed connection, menu or dimension, or a menu other
        // than the one the state was recorded for.
        if (state == null
            || minecraft.player == null
            || minecraft.level == null
            || minecraft.getConnection() != connection
            || minecraft.player.containerMenu != opened
            || menu != opened
            || !minecraft.player.isAlive()
            || !state.dimension().equals(minecraft.level.dimension().identifier())) {
            return null;
        }
        return state;
    }

    public static boolean ready(CraftingMenu opened) {
        return view(opened) != null && pending == 0;
    }

    public static void request(
        CraftingMenu opened,
        int startSlot,
        UUID recipe,
        int width,
        int height) {
        WorkbenchLockpickStatePayload current = view(opened);
        // The Long.MAX_VALUE check keeps the increment below from overflowing.
        if (current == null || pending != 0 || current.acknowledged() == Long.MAX_VALUE) {
            return;
        }
        // For example, acknowledged 5 sends request 6 and blocks further requests until a state
        // with acknowledged of at least 6 arrives.
        pending = current.acknowledged() + 1;
        ClientPacketDistributor.sendToServer(new WorkbenchLockpickRequestPayload(
            opened.containerId,
            current.nonce(),
            current.revision(),
            pending,
            startSlot,
            recipe,
            width,
            height));
    }
}
