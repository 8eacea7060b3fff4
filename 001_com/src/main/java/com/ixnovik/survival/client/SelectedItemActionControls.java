/*
 * Handles two rebindable screen keys: one asks the server to use an item and the other to equip
 * it. keyPressed is the only entry point. It acts only when the event's screen is the one on
 * display, the player's open menu belongs to that screen, no text field has focus and the
 * readiness check passes. A character screen serves both keys through its own selected-action
 * request. Any other container screen supports only use, taken from the hovered loot item. A key
 * that led to a request cancels the event, so the screen does not also handle that key.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.api.InventoryBulkReadinessApi;
import com.ixnovik.survival.inventory.SelectedItemUseMenus;
import com.ixnovik.survival.network.SelectedItemActionPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import de.calsator.neofab.BrueckeK;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.client.settings.KeyConflictContext;
import de.calsator.neofab.neoforge.client.settings.KeyModifier;

public final class SelectedItemActionControls {
    /**
     * The GUI conflict context ties this binding to open screens, so it does not clash with
     * in-world keys that share the letter.
     */
    private static final KeyMapping USE = BrueckeK.neuTasteMod(
            "key.b7_survival.selected_action.use",
            KeyConflictContext.GUI, KeyModifier.NONE, InputConstants.Type.KEYSYM,
            InputConstants.KEY_A,
            DtcSurvivalClient.CATEGORY);
    private static final KeyMapping EQUIP = BrueckeK.neuTasteMod(
            "key.b7_survival.selected_action.equip",
            KeyConflictContext.GUI, KeyModifier.NONE, InputConstants.Type.KEYSYM,
            InputConstants.KEY_W,
            DtcSurvivalClient.CATEGORY);

    private SelectedItemActionControls() {
    }

    /**
     * Both mappings must be registered through this event before matches and the key-name helpers
     * can see their bound keys.
     */
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(USE);
        event.register(EQUIP);
    }

    public static void keyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> containerScreen)) return;
        Minecraft minecraft = Minecraft.getInstance();
        // These checks stop a background or stale screen, or one whose menu is no longer the
        // player's container, from sending an action for the wrong menu. They also leave letters
        // typed into a text field to that field.
        if (minecraft.gui.screen() != containerScreen || minecraft.player == null ||
                minecraft.player.containerMenu != containerScreen.getMenu() ||
                InventoryBulkControls.hasFocusedTextInput(containerScreen) || !InventoryBulkReadinessApi.isReady(containerScreen)) return;
        // The event is cancelled only when a request was actually made. If use matches but nothing
        // is requested, the equip branch is still tried, which matters only when both keys share a
        // binding.
        if (matches(USE, event) && (containerScreen instanceof DtcCharacterScreen character
                ? character.requestSelectedAction(SelectedItemActionPayload.Action.USE)
                : requestHoveredUse(containerScreen))) {
            event.setCanceled(true);
        } else if (containerScreen instanceof DtcCharacterScreen character && matches(EQUIP, event)
                && character.requestSelectedAction(SelectedItemActionPayload.Action.EQUIP)) {
            event.setCanceled(true);
        }
    }

    /**
     * Only approved loot menus qualify, and a stack the character screen would not allow to be
     * used is rejected. A carried stack is sent with the container id alone; a slot selection also
     * sends its menu slot index. Returns true once a packet has been sent.
     */
    private static boolean requestHoveredUse(AbstractContainerScreen<?> containerScreen) {
        AbstractContainerMenu menu = containerScreen.getMenu();
        if (Minecraft.getInstance().player == null || !SelectedItemUseMenus.isApprovedLootMenu(menu)) return false;
        SelectedItemSelection.Reference reference = LootItemSelection.current(containerScreen);
        if (reference == null || !DtcCharacterScreen.supports(reference.stack(), SelectedItemActionPayload.Action.USE)) return false;
        ClientPacketDistributor.sendToServer(reference.source() == SelectedItemActionPayload.Source.CARRIED
                ? SelectedItemActionPayload.carried(menu.containerId, SelectedItemActionPayload.Action.USE, reference.stack())
                : SelectedItemActionPayload.menuSlot(menu.containerId, reference.menuSlot(),
                SelectedItemActionPayload.Action.USE, reference.stack()));
        return true;
    }

    static Component useKeyName() {
        return USE.getTranslatedKeyMessage();
    }

    static Component equipKeyName() {
        return EQUIP.getTranslatedKeyMessage();
    }

    /**
     * Converts the raw key event to an input key and asks the mapping whether it is bound to that
     * key and active in the current context.
     */
    private static boolean matches(KeyMapping mapping, ScreenEvent.KeyPressed.Pre event) {
        return BrueckeK.keyMatches(mapping, InputConstants.getKey(event.getKeyEvent()));
    }
}
