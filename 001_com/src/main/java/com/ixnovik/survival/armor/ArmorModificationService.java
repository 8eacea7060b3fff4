/*
 * Validates and applies armor modification changes for a player who has the character menu open.
 * handle takes a client request that carries the armor and source stacks the client saw, while
 * install and remove build those expectations from live server state. Both paths lead into
 * installExpected or removeExpected, which check the slots, compare live stacks with the
 * expectations and build updated copies of armor and source. They then re-check the live slots and
 * commit both changes together, rolling back on failure. A successful commit calls finish to
 * resync clients, and every outcome is a Result whose Code maps to a lowercase translation key.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.equipment.PocketStorage;
import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.network.ArmorModActionPayload;
import com.ixnovik.survival.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Server-side install and removal of armor modifications, checked against the expected armor and source stacks
 * before and again right before the commit. */
public final class ArmorModificationService {
    private ArmorModificationService() {}

    /**
     * Entry point for a network request; every guard here returns before any item is changed. The
     * payload's index is an inventory slot for INSTALL_FROM_INVENTORY and a position in the
     * installed-mod list otherwise.
     */
    public static Result handle(ServerPlayer player, ArmorModActionPayload payload) {
        if (!(player.containerMenu instanceof DTCCharacterMenu menu)) return Result.fail(Code.MENU_NOT_OPEN, "");
        if (!payload.hasExpectedState()) return Result.fail(Code.INVALID_REQUEST, "missing_expected_state");
        // A different container id means the client acted on a menu that has since been replaced,
        // so the request is refused.
        if (menu.containerId != payload.containerId() || !menu.stillValid(player)) return Result.fail(Code.MENU_CHANGED, "");
        // Checked here and again inside the helpers against the same expected stack; the helpers
        // re-read the slot, so a change in between is still caught.
        if (!ItemStack.matches(player.getItemBySlot(payload.armorSlot()), payload.expectedArmor())) return Result.fail(Code.STALE_ARMOR, "");
        return payload.action() == ArmorModActionPayload.Action.INSTALL_FROM_INVENTORY
                ? installExpected(player, payload.armorSlot(), payload.index(), payload.expectedArmor(), payload.expectedSource())
                : removeExpected(player, payload.armorSlot(), payload.index(), payload.expectedArmor(), payload.expectedSource());
    }

    /**
     * Builds the expectations from copies of the current stacks, so the stale checks in
     * installExpected only catch changes made between these reads and the commit.
     */
    public static Result install(ServerPlayer player, EquipmentSlot slot, int inventorySlot) {
        if (!(player.containerMenu instanceof DTCCharacterMenu)) return Result.fail(Code.MENU_NOT_OPEN, "");
        // Validated here as well because the inventory is read at this index before
        // installExpected gets to its own check.
        if (!isInventorySlot(inventorySlot)) return Result.fail(Code.INVALID_INVENTORY_SLOT, "");
        return installExpected(player, slot, inventorySlot, player.getItemBySlot(slot).copy(), player.getInventory().getItem(inventorySlot).copy());
    }

    public static Result remove(ServerPlayer player, EquipmentSlot slot, int index) {
        if (!(player.containerMenu instanceof DTCCharacterMenu)) return Result.fail(Code.MENU_NOT_OPEN, "");
        // Copied so later comparisons with the live slot are made against this snapshot rather
        // than against the same instance.
        ItemStack expectedArmor = player.getItemBySlot(slot).copy();
        ArmorModificationData data = expectedArmor.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        if (data == null || index < 0 || index >= data.installedMods().size()) return Result.fail(Code.INVALID_MOD_INDEX, "");
        // The expected source is a fresh one-item stack rebuilt from the stored id, which is
        // exactly what removeExpected rebuilds and compares against.
        ItemStack source = stackFor(data.installedMods().get(index));
        if (source.isEmpty()) return Result.fail(Code.UNRESOLVED_MOD, data.installedMods().get(index));
        return removeExpected(player, slot, index, expectedArmor, source);
    }

    private static Result installExpected(ServerPlayer player, EquipmentSlot slot, int inventorySlot,
                                          ItemStack expectedArmor, ItemStack expectedModification) {
        if (!isArmorSlot(slot)) return Result.fail(Code.INVALID_ARMOR_SLOT, "");
        if (!isInventorySlot(inventorySlot)) return Result.fail(Code.INVALID_INVENTORY_SLOT, "");
        ItemStack original = player.getItemBySlot(slot);
        ItemStack source = player.getInventory().getItem(inventorySlot);
        // The comparisons run before the emptiness check, so an empty slot that matches an empty
        // expectation falls through to MISSING_ITEM rather than a stale code.
        if (!ItemStack.matches(original, expectedArmor)) return Result.fail(Code.STALE_ARMOR, "");
        if (!ItemStack.matches(source, expectedModification)) return Result.fail(Code.STALE_SOURCE, "");
        if (original.isEmpty() || source.isEmpty()) return Result.fail(Code.MISSING_ITEM, "");
        // Validation decides compatibility and returns the armor's existing modification data,
        // which the new list is built from; a rejection's reason string is turned into a Code by
        // Result.validationFailure.
        ArmorComputation.Validation validation = ArmorComputation.validateInstall(original, slot, source.getItem());
        if (!validation.accepted()) return Result.validationFailure(validation.reason());
        Identifier modId = BuiltInRegistries.ITEM.getKey(source.getItem());
        boolean pocket = PocketStorage.POCKET_MOD_ID.equals(modId);
        if (pocket && !PocketStorage.canInitialize(original)) return Result.fail(Code.INVALID_POCKET_DATA, modId.toString());
        // Pocket installs are refused when the player's unlocked pocket slot count plus 4 would
        // exceed 12, e.g. 8 unlocked passes (12) but 9 fails (13).
        if (pocket && PocketStorage.unlockedSlotCount(player) + 4 > 12) return Result.fail(Code.POCKET_CAPACITY_LIMIT, modId.toString());
        // The new id is appended, so installed mods keep install order and removal indexes refer
        // to that order; quality and unresolved entries carry over unchanged.
        ArrayList<String> mods = new ArrayList<>(validation.existing().installedMods());
        mods.add(modId.toString());
        ArmorModificationData installed = new ArmorModificationData(1, validation.existing().quality(), mods, validation.existing().unresolvedMods());
        // All edits go to copies, and the live slots stay untouched until commitInstall.
        ItemStack updatedArmor = original.copy();
        updatedArmor.set(ModDataComponents.ARMOR_MODIFICATIONS.get(), installed);
        updatedArmor.set(ModDataComponents.EQUIPMENT_QUALITY.get(), validation.existing().quality());
        if (pocket) PocketStorage.initialize(updatedArmor);
        ItemStack updatedSource = source.copy();
        // Consumes exactly one item, so a stack of one becomes empty.
        updatedSource.shrink(1);
        // Confirms that the live slots still equal the stacks the update was built from, so the
        // commit never overwrites a change made since the reads above.
        if (!ItemStack.matches(player.getItemBySlot(slot), original) || !ItemStack.matches(player.getInventory().getItem(inventorySlot), source)) {
            return Result.fail(Code.STATE_CHANGED, modId.toString());
        }
        // On failure, commitInstall has already put both original stacks back, so nothing is half
        // applied.
        if (!commitInstall(player, slot, inventorySlot, original, source, updatedArmor, updatedSource)) return Result.fail(Code.TRANSACTION_FAILED, modId.toString());
        finish(player);
        return Result.ok(Code.INSTALLED, modId.toString());
    }

    private static Result removeExpected(ServerPlayer player, EquipmentSlot slot, int index,
                                         ItemStack expectedArmor, ItemStack expectedModification) {
        if (!isArmorSlot(slot)) return Result.fail(Code.INVALID_ARMOR_SLOT, "");
        ItemStack original = player.getItemBySlot(slot);
        if (!ItemStack.matches(original, expectedArmor)) return Result.fail(Code.STALE_ARMOR, "");
        ArmorModificationData data = original.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        if (data == null || index < 0 || index >= data.installedMods().size()) return Result.fail(Code.INVALID_MOD_INDEX, "");
        // The mod is chosen by its position in the stored list, e.g. index 1 of [a, b, c] removes
        // b.
        String modId = data.installedMods().get(index);
        ItemStack restored = stackFor(modId);
        if (restored.isEmpty()) return Result.fail(Code.UNRESOLVED_MOD, modId);
        // Refuses when the stored id now resolves to a different stack than the one the request
        // expected.
        if (!ItemStack.matches(restored, expectedModification)) return Result.fail(Code.STALE_SOURCE, modId);
        boolean pocket = PocketStorage.POCKET_MOD_ID.toString().equals(modId);
        if (pocket && !PocketStorage.canInitialize(original)) return Result.fail(Code.INVALID_POCKET_DATA, modId);
        // Planning picks one main-inventory slot, with its before and after stacks, for the
        // returned item using that item's stack limit; an empty plan means there is nowhere to put
        // it.
        Optional<ArmorModInventoryPlan> plan = ArmorModInventoryPlan.plan(
                player.getInventory().getNonEquipmentItems(), restored, player.getInventory().getMaxStackSize(restored));
        if (plan.isEmpty()) return Result.fail(Code.INVENTORY_FULL, modId);
        ArrayList<String> mods = new ArrayList<>(data.installedMods());
        mods.remove(index);
        ItemStack updatedArmor = original.copy();
        updatedArmor.set(ModDataComponents.ARMOR_MODIFICATIONS.get(), new ArmorModificationData(1, data.quality(), mods, data.unresolvedMods()));
        updatedArmor.set(ModDataComponents.EQUIPMENT_QUALITY.get(), data.quality());
        // The pocket component is stripped only when PocketStorage allows it for the updated
        // armor; otherwise the removal is refused while the pocket still holds items.
        if (pocket && !PocketStorage.canRemove(updatedArmor)) return Result.fail(Code.POCKET_CONTENTS_NOT_EMPTY, modId);
        if (pocket) PocketStorage.removeEmptyComponent(updatedArmor);
        ArmorModInventoryPlan commit = plan.orElseThrow();
        // Re-reads the armor and the planned slot so the commit only overwrites the exact stacks
        // the plan was computed from.
        if (!ItemStack.matches(player.getItemBySlot(slot), original) || !ItemStack.matches(player.getInventory().getItem(commit.inventorySlot()), commit.before())) {
            return Result.fail(Code.STATE_CHANGED, modId);
        }
        if (!commitRemoval(player, slot, original, updatedArmor, commit)) return Result.fail(Code.TRANSACTION_FAILED, modId);
        finish(player);
        return Result.ok(Code.REMOVED, modId);
    }

    /**
     * Writes the armor, then the inventory, then reads both back; a mismatch or a runtime
     * exception restores both old stacks and returns false. Copies are written so the caller's
     * stacks stay intact for the read-back and the rollback.
     */
    private static boolean commitInstall(ServerPlayer player, EquipmentSlot slot, int inventorySlot,
                                         ItemStack oldArmor, ItemStack oldItem,
                                         ItemStack newArmor, ItemStack newItem) {
        try {
            player.setItemSlot(slot, newArmor.copy(), true);
            player.getInventory().setItem(inventorySlot, newItem.copy());
            if (ItemStack.matches(player.getItemBySlot(slot), newArmor)
                    && ItemStack.matches(player.getInventory().getItem(inventorySlot), newItem)) return true;
        } catch (RuntimeException ignored) {
            // Roll back both surfaces below; the service never reports partial success.
        }
        player.setItemSlot(slot, oldArmor.copy(), true);
        player.getInventory().setItem(inventorySlot, oldItem.copy());
        return false;
    }

    /**
     * Follows the same write, verify and roll-back pattern as commitInstall, with the inventory
     * side taken from the plan's after and before stacks.
     */
    private static boolean commitRemoval(ServerPlayer player, EquipmentSlot slot, ItemStack oldArmor,
                                         ItemStack newArmor, ArmorModInventoryPlan plan) {
        try {
            player.setItemSlot(slot, newArmor.copy(), true);
            player.getInventory().setItem(plan.inventorySlot(), plan.after());
            if (ItemStack.matches(player.getItemBySlot(slot), newArmor)
                    && ItemStack.matches(player.getInventory().getItem(plan.inventorySlot()), plan.after())) return true;
        } catch (RuntimeException ignored) {
            // Roll back both surfaces below; the service never reports partial success.
        }
        player.setItemSlot(slot, oldArmor.copy(), true);
        player.getInventory().setItem(plan.inventorySlot(), plan.before());
        return false;
    }

    /**
     * Returns EMPTY for an id that cannot be parsed or is not in the item registry; callers report
     * that as UNRESOLVED_MOD.
     */
    private static ItemStack stackFor(String rawId) {
        Identifier id = Identifier.tryParse(rawId);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Only the four humanoid armor slots accept modifications.
     */
    private static boolean isArmorSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
    }

    /**
     * Accepts indexes 0 to 35 only, and anything else is rejected before the inventory is read.
     */
    private static boolean isInventorySlot(int slot) { return slot >= 0 && slot < 36; }

    /**
     * Marks the inventory changed, drops the player's cached armor state and pushes the full state
     * of both the open menu and the inventory menu, so clients see the committed stacks.
     */
    private static void finish(ServerPlayer player) {
        player.getInventory().setChanged();
        ArmorCache.invalidate(player);
        player.containerMenu.broadcastFullState();
        player.inventoryMenu.broadcastFullState();
    }

    /**
     * Each code fixes whether it counts as success, and only INSTALLED and REMOVED do.
     */
    public enum Code {
        INSTALLED(true), REMOVED(true),
        MENU_NOT_OPEN(false), MENU_CHANGED(false), INVALID_REQUEST(false),
        INVALID_ARMOR_SLOT(false), INVALID_INVENTORY_SLOT(false), INVALID_MOD_INDEX(false),
        MISSING_ITEM(false), STALE_ARMOR(false), STALE_SOURCE(false), STATE_CHANGED(false),
        TARGET_NOT_MODIFIABLE(false), TARGET_NOT_AUDITED(false), ITEM_NOT_MODIFICATION(false),
        NO_FREE_MOD_SLOT(false), MOD_CONFLICT(false), MOD_NOT_ALLOWED(false),
        INVALID_MOD_PROFILE(false), INVALID_POCKET_DATA(false), POCKET_CAPACITY_LIMIT(false),
        POCKET_CONTENTS_NOT_EMPTY(false), INVENTORY_FULL(false), UNRESOLVED_MOD(false),
        VALIDATION_FAILED(false), TRANSACTION_FAILED(false);

        private final boolean success;
        Code(boolean success) { this.success = success; }
        public boolean success() { return success; }
        /**
         * Lowercased with the root locale so the key does not depend on the server's default
         * locale, e.g. STALE_ARMOR becomes stale_armor.
         */
        public String wireName() { return name().toLowerCase(Locale.ROOT); }
    }

    public record Result(boolean success, Code code, String detail) {
        /**
         * Rejects a success flag that contradicts the code and turns a null detail into an empty
         * string.
         */
        public Result {
            if (success != code.success()) throw new IllegalArgumentException("result success disagrees with code");
            detail = detail == null ? "" : detail;
        }
        static Result fail(Code code, String detail) { return new Result(false, code, detail); }
        static Result ok(Code code, String detail) { return new Result(true, code, detail); }
        /**
         * Maps the text before the first colon, or the whole reason if there is none, to a code
         * and keeps the full reason as the detail, e.g. "exclusion_group:x" gives MOD_CONFLICT;
         * unknown prefixes give VALIDATION_FAILED.
         */
        static Result validationFailure(String reason) {
            int separator = reason.indexOf(':');
            Code code = switch (reason.substring(0, separator < 0 ? reason.length() : separator)) {
                case "target_has_no_armor_profile" -> Code.TARGET_NOT_MODIFIABLE;
                case "equipment_profile_not_audited" -> Code.TARGET_NOT_AUDITED;
                case "item_has_no_gear_mod_profile" -> Code.ITEM_NOT_MODIFICATION;
                case "quality_or_profile_slot_cap" -> Code.NO_FREE_MOD_SLOT;
                case "exclusion_group", "incompatible_category", "duplicate_category" -> Code.MOD_CONFLICT;
                case "profile_slot_not_allowed", "slot_not_allowed", "category_not_allowed" -> Code.MOD_NOT_ALLOWED;
                case "invalid_gear_mod_profile" -> Code.INVALID_MOD_PROFILE;
                default -> Code.VALIDATION_FAILED;
            };
            return fail(code, reason);
        }
        /**
         * e.g. INVENTORY_FULL yields message.b7_survival.armor_mod.inventory_full.
         */
        public String translationKey() { return "message.b7_survival.armor_mod." + code.wireName(); }
    }
}
