/*
 * Swaps the plain vanilla crafting screen for DtcWorkbenchCraftingScreen when the client opens a
 * workbench, and wires up the workbench lockpick state sync. install must receive the mod event
 * bus: payload handler registration listens there, while the screen-opening and logout listeners
 * go on the game bus. Logging out drops any cached lockpick state, so it never carries over into
 * the next connection.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.WorkbenchLockpickStatePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.world.inventory.CraftingMenu;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;

public final class ClientWorkbenchScreens {
    private ClientWorkbenchScreens() {}

    public static void install(IEventBus modBus) {
        modBus.addListener(ClientWorkbenchScreens::payloads);
        NeoForge.EVENT_BUS.addListener(ClientWorkbenchScreens::opening);
        NeoForge.EVENT_BUS.addListener(ClientWorkbenchScreens::logout);
    }

    /**
     * Payload handlers may run off the client thread, so accept is deferred through enqueueWork
     * onto the thread where game state can be touched.
     */
    private static void payloads(RegisterClientPayloadHandlersEvent event) {
        event.register(WorkbenchLockpickStatePayload.TYPE,
                (WorkbenchLockpickStatePayload payload, IPayloadContext context) ->
                        context.enqueueWork(() -> ClientWorkbenchLockpick.accept(payload, context)));
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientWorkbenchLockpick.clear();
    }

    private static void opening(ScreenEvent.Opening event) {
        // The exact-class check is needed as well as instanceof, so that subclasses of
        // CraftingScreen keep their own screen and only the unmodified vanilla one is replaced.
        if (!(event.getNewScreen() instanceof CraftingScreen vanilla)
                || vanilla.getClass() != CraftingScreen.class) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The swap happens only when the screen's menu is the player's currently open, exact
        // vanilla CraftingMenu in a connected world. Otherwise the replacement could bind to a
        // stale or foreign menu.
        if (minecraft.player == null
                || minecraft.level == null
                || minecraft.getConnection() == null
                || !(minecraft.player.containerMenu instanceof CraftingMenu menu)
                || menu.getClass() != CraftingMenu.class
                || vanilla.getMenu() != menu) {
            return;
        }
        // The replacement reuses the same menu object, so slot synchronisation with the server
        // carries on unchanged.
        event.setNewScreen(new DtcWorkbenchCraftingScreen(menu,
                minecraft.player.getInventory(),
                vanilla.getTitle()));
    }
}
