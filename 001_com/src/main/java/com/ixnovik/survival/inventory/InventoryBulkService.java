/*
 * Runs bulk sort and transfer actions on the server for the menu the player has open. handle
 * ignores requests for any other container id and sorts the player's backpack directly. For the
 * other actions it captures a storage plan; transfer fills the plans through StackTransferPlan,
 * and commit applies them together via AtomicInventoryCommit. finish resynchronizes both menus and
 * shows an overlay message.
 */
package com.ixnovik.survival.inventory;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.menu.DTCCharacterMenu;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Serverseitige Sammelaktionen für Spielerinventar und Behälter. Der Client
 * übermittelt nur Container-ID und Aktion; geplant und ausgeführt wird auf dem Server.
 */
public final class InventoryBulkService {
    private InventoryBulkService() {
    }

    public static void handle(ServerPlayer sender, int containerId, BulkInventoryAction action) {
        // A container id that does not match the open menu drops the request without any message.
        if (sender.containerMenu.containerId != containerId) {
            return;
        }
        if (action == BulkInventoryAction.SORT_PLAYER) {
            sortPlayer(sender);
            return;
        }

        // Without a captured storage plan the request ends without a message.
        Optional<StorageMenuPlan> optionalStorage = StorageMenuPlan.capture(sender.containerMenu, sender);
        if (optionalStorage.isEmpty()) {
            return;
        }
        StorageMenuPlan storage = optionalStorage.orElseThrow();

        if (action == BulkInventoryAction.SORT_CONTAINER) {
            if (storage.sort() && commit(sender, List.of(storage))) {
                finish(sender, "message.b7_survival.inventory.sorted", 0);
            }
            return;
        }
        transfer(sender, storage, action);
    }

    private static void sortPlayer(ServerPlayer sender) {
        // Sorting the player's own inventory is allowed from the character menu, or from an
        // approved storage menu that is still valid.
        if ((sender.containerMenu instanceof DTCCharacterMenu
                || StorageMenuPlan.isApprovedStorageMenu(sender.containerMenu))
                && sender.containerMenu.stillValid(sender)) {
            UnlockedBackpackPlan inventory = UnlockedBackpackPlan.capture(sender);
            if (inventory.sort() && commit(sender, List.of(inventory))) {
                finish(sender, "message.b7_survival.inventory.sorted", 0);
            }
        }
    }

    private static void transfer(
            ServerPlayer sender,
            StorageMenuPlan storage,
            BulkInventoryAction action) {
        UnlockedBackpackPlan inventory = UnlockedBackpackPlan.capture(sender);
        int moved;
        switch (action) {
            // The transfers work on the captured plans; the live inventory changes only when
            // commit applies them.
            case TAKE_ALL -> moved = StackTransferPlan.transfer(storage.slots(), inventory.slots(), stack -> true);
            case DEPOSIT_ALL -> moved = StackTransferPlan.transfer(inventory.slots(), storage.slots(), stack -> true);
            case RESTOCK_STORAGE -> {
                // The filter is built from the storage slots before any transfer runs.
                Predicate<ItemStack> allowed = StackTransferPlan.exactVariantsPresentIn(storage.slots());
                moved = StackTransferPlan.transfer(inventory.slots(), storage.slots(), allowed);
            }
            case RESTOCK_CARRIED -> {
                HotbarRestockPlan hotbar = HotbarRestockPlan.capture(sender);
                Predicate<ItemStack> hotbarAllowed = hotbar.variantsPresentBeforeAction();
                Predicate<ItemStack> allowed = inventory.variantsPresentBeforeAction().or(hotbarAllowed);
                // Storage feeds the hotbar first, limited to the variants the hotbar held before.
                // The second transfer sees what is left in storage and fills the backpack with
                // variants present in the backpack or the hotbar. Example: 3 items moved to the
                // hotbar plus 5 to the backpack report 8.
                moved = StackTransferPlan.transfer(storage.slots(), hotbar.slots(), hotbarAllowed)
                        + StackTransferPlan.transfer(storage.slots(), inventory.slots(), allowed);
                if (moved <= 0) {
                    finish(sender, "message.b7_survival.inventory.nothing_moved", 0);
                    return;
                }
                // All three plans are committed together, so the hotbar, backpack and storage
                // either all change or are all restored.
                if (commit(sender, List.of(inventory, hotbar, storage))) {
                    finish(sender, "message.b7_survival.inventory.moved", moved);
                }
                return;
            }
            // SORT_PLAYER and SORT_CONTAINER never get here, because handle returns for them
            // earlier.
            default -> {
                return;
            }
        }

        if (moved <= 0) {
            finish(sender, "message.b7_survival.inventory.nothing_moved", 0);
        } else if (commit(sender, List.of(inventory, storage))) {
            finish(sender, "message.b7_survival.inventory.moved", moved);
        }
    }

    private static boolean commit(
            ServerPlayer sender,
            List<? extends AtomicInventoryCommit.Participant> participants) {
        // STALE returns false without a resync, because nothing was applied; it is logged only if
        // isCurrent threw. A rollback resyncs the client, a failed rollback throws, and an Error
        // is rethrown after logging.
        AtomicInventoryCommit.Outcome outcome = AtomicInventoryCommit.commit(participants);
        if (outcome.committed()) {
            return true;
        }
        if (outcome.mutatedBeforeFailure()) {
            synchronize(sender);
        }
        if (outcome.failure() != null) {
            DtcSurvivalMod.LOGGER.error(
                    "Inventory bulk commit aborted with status {}; original stacks restored={}",
                    outcome.status(),
                    outcome.status() == AtomicInventoryCommit.Status.ROLLED_BACK,
                    outcome.failure());
        }
        if (outcome.status() == AtomicInventoryCommit.Status.ROLLBACK_FAILED) {
            throw new IllegalStateException(
                    "inventory bulk rollback could not restore every original stack",
                    outcome.failure());
        }
        if (outcome.failure() instanceof Error error) {
            throw error;
        }
        return false;
    }

    private static void finish(ServerPlayer sender, String key, int moved) {
        synchronize(sender);
        // The count is passed as a message argument only when it is positive.
        sender.sendOverlayMessage(moved > 0
                ? Component.translatable(key, moved)
                : Component.translatable(key));
    }

    private static void synchronize(ServerPlayer sender) {
        // Both the open menu and the player's inventory menu send their full state, because a
        // commit can touch either one.
        sender.containerMenu.broadcastFullState();
        sender.inventoryMenu.broadcastFullState();
    }
}
