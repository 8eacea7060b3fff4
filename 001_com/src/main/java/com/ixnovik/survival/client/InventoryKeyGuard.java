/*
 * Stops the vanilla inventory key from acting while the config replaces the vanilla inventory. It
 * drains queued presses on each client tick and cancels the key on the character and creative
 * screens.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.config.SurvivalConfig;

import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;

import net.minecraft.client.Minecraft;

final class InventoryKeyGuard {
    private InventoryKeyGuard() {
    }

    /**
     * Drains whenever a screen is open or the inventory is not server controlled; only a
     * server-controlled inventory with no screen open leaves the presses to vanilla.
     */
    static void clientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (active(mc) && (mc.gui.screen() != null
                || mc.gameMode == null
                || !mc.gameMode.isServerControlledInventory())) {
            consumeVanillaInventoryClicks(mc);
        }
    }

    static void screenKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof DtcCharacterScreen || event.getScreen() instanceof DtcCreativeScreen)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Only the current screen reacts, and the press is drained and cancelled so that the
        // vanilla key cannot close or reopen it.
        if (mc.gui.screen() == event.getScreen()
                && active(mc)
                && mc.options.keyInventory.matches(event.getKeyEvent())) {
            consumeVanillaInventoryClicks(mc);
            event.setCanceled(true);
        }
    }

    private static void consumeVanillaInventoryClicks(Minecraft mc) {
        while (mc.options.keyInventory.consumeClick()) {
            // Drain queued presses of the vanilla inventory key.
        }
    }

    /**
     * Requires a player, a live connection and the REPLACE_VANILLA_INVENTORY setting.
     */
    private static boolean active(Minecraft mc) {
        return mc.player != null
                && mc.getConnection() != null
                && SurvivalConfig.REPLACE_VANILLA_INVENTORY.get();
    }
}
