/*
 * Decides whether a selected-item action may use a given menu and slot. A menu is approved if its
 * class is exactly one of the native menus, or if its class name and registered menu id match one
 * of two fixed pairs. canUseSlot adds identity, range, validity and permission checks on the slot.
 * The static helpers take plain strings and booleans, so the approval rules can be evaluated apart
 * from live menus.
 */
package com.ixnovik.survival.inventory;

import com.ixnovik.survival.menu.RecoveryBackpackMenu;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;

/** Identifies the loot menus and slots in which selected items may be used. */
public final class SelectedItemUseMenus {
    /**
     * These classes are compared by name rather than by class reference, so the checks work
     * without those classes being loaded.
     */
    private static final String WITHDRAWAL =
            "de.sevendaystocraft.settlements.runtime.loot.WithdrawalChestMenu";
    private static final String WITHDRAWAL_SLOT =
            WITHDRAWAL + "$WithdrawalSlot";
    private static final String EXTERNAL_PRESENTATION_SLOT =
            "com.ixnovik.immersiveloot.client.external.ExternalPresentationSlot";
    private static final String FURNITURE =
            "com.ixnovik.immersiveloot.FurnitureMenu";

    private SelectedItemUseMenus() {
    }

    public static boolean isApprovedLootMenu(AbstractContainerMenu menu) {
        // == on the class means subclasses of the native menus are not approved.
        if (isApprovedNativeMenuClass(menu.getClass())) {
            return true;
        }
        try {
            // getType throws UnsupportedOperationException for a menu without a registered type,
            // and that case is treated as not approved.
            Identifier menuType = BuiltInRegistries.MENU.getKey(menu.getType());
            return menuType != null
                    && isApprovedOptionalMenu(menu.getClass().getName(),
                    menuType.toString());
        } catch (UnsupportedOperationException exception) {
            return false;
        }
    }

    static boolean isApprovedNativeMenuClass(final Class<?> menuClass) {
        return menuClass == ChestMenu.class
                || menuClass == ShulkerBoxMenu.class
                || menuClass == HopperMenu.class
                || menuClass == DispenserMenu.class
                || menuClass == RecoveryBackpackMenu.class;
    }

    static boolean isApprovedOptionalMenu(final String className, final String menuId) {
        // && binds tighter than ||, so the class name and the menu id must both match the same
        // pair; a matching class name under another id fails.
        return WITHDRAWAL.equals(className)
                && "b7_settlements:withdrawal_loot".equals(menuId)
                || FURNITURE.equals(className)
                && "b7_loot:furniture".equals(menuId);
    }

    static boolean requiresWithdrawalForReusable(
            final String menuClass, final boolean stackModifiable, final boolean reusableForTool) {
        // True only in the withdrawal menu, for a stack that cannot be modified in place and is
        // reusable for a tool.
        return WITHDRAWAL.equals(menuClass) && !stackModifiable && reusableForTool;
    }

    public static boolean canUseSlot(AbstractContainerMenu menu, Slot slot, Player player) {
        // The slot must be the very object at its own index in this menu, its container must still
        // be valid for the player, and its container index must be in range. Only then do the
        // permission flags apply.
        return isApprovedLootMenu(menu)
                && slot.index >= 0
                && slot.index < menu.slots.size()
                && menu.slots.get(slot.index) == slot
                && slot.container.stillValid(player)
                && slot.getContainerSlot() >= 0
                && slot.getContainerSlot() < slot.container.getContainerSize()
                && hasUsePermission(
                slot.isActive(), slot.isFake(), slot.mayPickup(player),
                slot.allowModification(player),
                isExactWithdrawalTakeOnlySlot(
                        menu.getClass().getName(), slot.getClass().getName(),
                        slot.allowModification(player)));
    }

    /**
     * A take-only slot is accepted only in the withdrawal menu and only for the
     * two exact slot classes listed above.
     */
    static boolean isExactWithdrawalTakeOnlySlot(
            final String menuClass, final String slotClass, final boolean allowModification) {
        return !allowModification
                && WITHDRAWAL.equals(menuClass)
                && (WITHDRAWAL_SLOT.equals(slotClass)
                || EXTERNAL_PRESENTATION_SLOT.equals(slotClass));
    }

    /** Use needs an active, real, pickable slot that is modifiable or an exact withdrawal take-only slot. */
    static boolean hasUsePermission(
            final boolean active,
            final boolean fake,
            final boolean vanillaPickAllowed,
            final boolean allowModification,
            final boolean exactWithdrawalTakeOnly) {
        // Example: a withdrawal take-only slot reports allowModification false, but passes if it
        // is active, real and pickable.
        return active && !fake && vanillaPickAllowed && (allowModification || exactWithdrawalTakeOnly);
    }
}
