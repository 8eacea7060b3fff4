/*
 * Applies a WeaponModActionPayload on the server. handle checks the player, the open menu, the
 * slot and the exact weapon and carried stacks against the payload, then hands off to paint,
 * install or take. Each of these returns a Change with the new weapon and what happens to the
 * part, or null after sending a refusal message. handle commits only after confirming that the
 * menu, slot and stacks are still the same objects, and the weapon is always rebuilt from a copy,
 * never edited in place.
 */
package com.ixnovik.survival.weaponmod;

import com.ixnovik.survival.menu.DTCCharacterMenu;

import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.TierDistribution;

import java.util.Locale;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The server boundary for in-place weapon modification. */
public final class WeaponModActions {
    private WeaponModActions() {
    }

    static void handle(ServerPlayer player, WeaponModActionPayload payload) {
        // Requests from dead, spectating or disconnected players, or aimed at a menu that is no
        // longer open, are dropped without a message.
        if (!player.isAlive() || player.isSpectator() || player.hasDisconnected()
                || !(player.containerMenu instanceof DTCCharacterMenu menu)
                || menu.containerId != payload.containerId()) return;

        int weaponMenuSlot = payload.weaponMenuSlot();
        // Checks both the allowed slot ranges and the actual menu size before indexing.
        if (!WeaponModActionPayload.weaponSlot(weaponMenuSlot) || weaponMenuSlot >= menu.slots.size()) return;
        Slot slot = menu.slots.get(weaponMenuSlot);
        Inventory inventory = player.getInventory();
        // Pocket slots and slots backed by any other container are rejected, so only the player's
        // own inventory is used.
        if (slot instanceof DTCCharacterMenu.PocketSlot || slot.container != inventory) return;

        ItemStack weapon = slot.getItem();
        // The weapon must be a single item that exactly matches the client's snapshot in item,
        // count and components, so a request built from a stale view does nothing.
        if (weapon.isEmpty() || weapon.getCount() != 1 || !ItemStack.matches(weapon, payload.expectedWeapon())) return;
        WeaponModProfile profile = WeaponModProfile.resolve(weapon).orElse(null);
        if (profile == null) return;

        ItemStack carried = menu.getCarried();
        if (!ItemStack.matches(carried, payload.expectedCarried())) return;
        // An install aimed at PAINT_SLOT paints and any other install fits a part; both take
        // actions go through take and differ only in where the part ends up.
        Change change = payload.action() == WeaponModActionPayload.Action.INSTALL_FROM_CARRIED
                ? payload.modSlot() == WeaponModActionPayload.PAINT_SLOT
                ? paint(player, weapon, carried)
                : install(player, inventory, profile, weapon, carried, payload.modSlot())
                : take(player, inventory, weapon, carried, payload.modSlot(),
                        payload.action() == WeaponModActionPayload.Action.TAKE_TO_INVENTORY);
        // The identity checks confirm that nothing was swapped while the change was worked out,
        // before anything is written.
        if (change == null || player.containerMenu != menu || menu.slots.get(weaponMenuSlot) != slot
                || slot.getItem() != weapon || menu.getCarried() != carried) return;

        slot.set(change.weapon());
        if (change.hand() == Hand.SET_CARRIED) menu.setCarried(change.part());
        // REPLACE uses up one carried part and also returns the old part to the inventory.
        if (change.hand() == Hand.SHRINK_CARRIED || change.hand() == Hand.REPLACE) carried.shrink(1);
        if (change.hand() == Hand.REPLACE || change.hand() == Hand.TO_INVENTORY) {
            inventory.placeItemBackInInventory(change.part());
        }
        menu.broadcastChanges();
    }

    private static @Nullable Change install(
            ServerPlayer player, Inventory inventory, WeaponModProfile profile,
            ItemStack weapon, ItemStack part, int modSlot) {
        WeaponModKind kind = WeaponModRules.kindOf(part);
        if (kind == null) return refuse(player, "not_a_mod");

        WeaponModsData data = WeaponModRules.data(weapon);
        WeaponModRules.Refusal refusal = WeaponModRules.check(
                profile, WeaponModRules.parts(data), modSlot, kind);
        // The refusal's lowercased name becomes the suffix of the message key sent to the player.
        if (refusal != null) return refuse(player, refusal.name().toLowerCase(Locale.ROOT));

        WeaponModsData.Installed installed = data.inSlot(modSlot).orElse(null);
        ItemStack replaced = installed == null ? ItemStack.EMPTY : WeaponModRules.partStack(installed);
        // An installed part that cannot be rebuilt as a stack blocks replacement, so it is never
        // silently lost.
        if (installed != null && replaced.isEmpty()) return refuse(player, "unreturnable");
        // The old part needs either a partly filled stack with room or an empty slot to go to.
        if (installed != null && inventory.getSlotWithRemainingSpace(replaced) < 0 && inventory.getFreeSlot() < 0) {
            return refuse(player, "inventory_full");
        }

        // The tier comes from the part's TOOL_TIER component when it has one, otherwise it is
        // rolled at random.
        int tier = part.has((DataComponentType) ModDataComponents.TOOL_TIER.get())
                ? WeaponModRules.quality(part)
                : TierDistribution.roll(player.getRandom()).number();
        ItemStack updatedWeapon = updated(weapon, data.withSlot(
                modSlot, new WeaponModsData.Installed(WeaponModRules.itemId(kind), tier, modSlot)));
        return installed != null
                ? new Change(updatedWeapon, Hand.REPLACE, replaced)
                : new Change(updatedWeapon, Hand.SHRINK_CARRIED, ItemStack.EMPTY);
    }

    private static @Nullable Change paint(ServerPlayer player, ItemStack weapon, ItemStack paint) {
        WeaponDye dye = WeaponModRules.dyeOf(paint);
        if (dye == null) return refuse(player, "not_a_paint");
        WeaponModsData data = WeaponModRules.data(weapon);
        ItemStack replaced = data.dye().isEmpty() ? ItemStack.EMPTY : WeaponModRules.dyeStack(data.dye());
        // Swapping paints puts the old paint into the cursor, so exactly one new paint must be
        // carried; with three carried and a dye already applied, the request is refused with
        // "swap".
        if (!data.dye().isEmpty() && (paint.getCount() != 1 || replaced.isEmpty())) {
            return refuse(player, "swap");
        }
        ItemStack updatedWeapon = updated(weapon, data.withDye(WeaponModRules.itemId(dye)));
        // A first coat only uses up one carried paint; a swap replaces the cursor stack with the
        // old paint.
        return !replaced.isEmpty()
                ? new Change(updatedWeapon, Hand.SET_CARRIED, replaced)
                : new Change(updatedWeapon, Hand.SHRINK_CARRIED, ItemStack.EMPTY);
    }

    private static @Nullable Change take(
            ServerPlayer player, Inventory inventory, ItemStack weapon, ItemStack carried,
            int modSlot, boolean toInventory) {
        // Taking to the cursor needs an empty cursor; otherwise the request is dropped without a
        // message.
        if (!toInventory && !carried.isEmpty()) return null;
        WeaponModsData data = WeaponModRules.data(weapon);
        ItemStack returned;
        WeaponModsData newData;
        if (modSlot == WeaponModActionPayload.PAINT_SLOT) {
            returned = data.dye().isEmpty() ? ItemStack.EMPTY : WeaponModRules.dyeStack(data.dye());
            // An empty id clears the paint.
            newData = data.withDye("");
        } else {
            WeaponModsData.Installed installed = data.inSlot(modSlot).orElse(null);
            if (installed == null) return null;
            returned = WeaponModRules.partStack(installed);
            if (returned.isEmpty()) return refuse(player, "unreturnable");
            newData = data.withSlot(modSlot, null);
        }
        // Taking from an empty paint place has nothing to return and is dropped silently.
        if (returned.isEmpty()) return null;
        if (toInventory && inventory.getSlotWithRemainingSpace(returned) < 0 && inventory.getFreeSlot() < 0) {
            return refuse(player, "inventory_full");
        }
        return new Change(updated(weapon, newData), toInventory ? Hand.TO_INVENTORY : Hand.SET_CARRIED, returned);
    }

    /**
     * Works on a copy so the live weapon stays untouched until handle commits; empty data removes
     * the component entirely instead of storing an empty value.
     */
    private static ItemStack updated(ItemStack stack, WeaponModsData data) {
        ItemStack copy = stack.copy();
        if (data.isEmpty()) copy.remove(WeaponModItems.WEAPON_MODS.get());
        else copy.set(WeaponModItems.WEAPON_MODS.get(), data);
        return copy;
    }

    private static @Nullable Change refuse(ServerPlayer player, String reason) {
        player.sendOverlayMessage(Component.translatable("message.b7_survival.weapon_mod." + reason));
        return null;
    }

    /**
     * Tells handle what to do with the cursor stack and the returned part once the new weapon is
     * set.
     */
    private enum Hand {
        SHRINK_CARRIED,
        REPLACE,
        SET_CARRIED,
        TO_INVENTORY
    }

    private record Change(ItemStack weapon, Hand hand, ItemStack part) {
    }
}
