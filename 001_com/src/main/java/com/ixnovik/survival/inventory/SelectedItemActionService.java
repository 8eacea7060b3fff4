/*
 * Carries out a client-requested use, equip or repair of one chosen stack on the server, after
 * checking that the open menu, the slot and the stack still match what the request describes.
 * handle gates the request, resolveSource wraps the chosen stack in an ItemSource (cursor,
 * character-menu slot or approved loot slot), and the action methods read and write only through
 * that wrapper, so every write is compared against the expected prior contents. Slots that
 * BackpackSelectedTransfer.extra reports are never written directly; they change only through a
 * prepared BackpackSelectedTransfer.Context, which takes over when a failure leaves the outcome
 * uncertain. Mutating paths end in finishMutation so the client's view is rebuilt from server
 * state.
 */
package com.ixnovik.survival.inventory;

import com.ixnovik.survival.challenge.ChallengeRuntime;
import com.ixnovik.survival.data.WaterContainerData;
import com.ixnovik.survival.equipment.BackpackSelectedTransfer;
import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.network.SelectedItemActionPayload;
import com.ixnovik.survival.registry.ModDataComponents;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.event.EventHooks;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.UseRemainder;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.equipment.Equippable;

import org.jspecify.annotations.Nullable;

/** Server-side handling of explicit slot actions on the selected stack. */
public final class SelectedItemActionService {
    private static final Identifier STONE_AXE = Identifier.fromNamespaceAndPath("b7_gear", "stone_axe");
    /**
     * Item id passed to B7Reparatur.passt for each candidate stack when findRepairStone looks for
     * the material a repair consumes.
     */
    private static final Identifier LOOSE_STONE = Identifier.fromNamespaceAndPath("b7_core", "loose_stone");

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private SelectedItemActionService() {
    }

    /**
     * Returns the first failing check as a single result code. The order matters: menu type and
     * identity come first, then source resolution, then an exact ItemStack.matches against
     * payload.expectedStack covering item, components and count. A request built from a stale
     * client view therefore fails with STATE_CHANGED before any action runs. For example, a
     * request that expects 5 apples when the slot now holds 4 is rejected.
     */
    public static SelectedItemActionResult handle(ServerPlayer player, SelectedItemActionPayload payload) {
        AbstractContainerMenu menu = player.containerMenu;
        // Only the character menu admits every action. Any other menu is accepted solely for USE,
        // and only when SelectedItemUseMenus approves it as a loot menu. This gate is what makes
        // the DTCCharacterMenu casts for EQUIP and REPAIR below hold.
        if (!(menu instanceof DTCCharacterMenu)
                && (payload.action() != SelectedItemActionPayload.Action.USE
                || !SelectedItemUseMenus.isApprovedLootMenu(menu))) {
            return SelectedItemActionResult.MENU_NOT_OPEN;
        }
        // containerId ties the request to the menu instance the client saw, so a menu reopened
        // under another id counts as changed. A dead, removed or spectating player is treated the
        // same way.
        if (menu.containerId != payload.containerId() || !player.isAlive() || player.isRemoved()
                || player.isSpectator() || !menu.stillValid(player)) {
            return SelectedItemActionResult.MENU_CHANGED;
        }

        SourceResolution resolved = resolveSource(player, menu, payload);
        if (resolved.error() != null) {
            return resolved.error();
        }
        ItemSource source = resolved.source();
        if (source == null || source.current().isEmpty()) {
            return SelectedItemActionResult.EMPTY_SOURCE;
        }
        if (!ItemStack.matches(source.current(), payload.expectedStack())) {
            return SelectedItemActionResult.STATE_CHANGED;
        }

        // The switch covers all three actions. The casts are guarded by the gate above, which lets
        // non-character menus through only for USE.
        return switch (payload.action()) {
            case USE -> use(player, menu, source);
            case EQUIP -> equip(player, (DTCCharacterMenu) menu, source);
            case REPAIR -> repair(player, (DTCCharacterMenu) menu, source);
        };
    }

    /**
     * Maps the payload's source to an ItemSource or to an error result. The cursor needs no slot
     * checks. In a character menu, EQUIP may take from any backpack-range slot (PLAYER_MAIN_START
     * up to EXTRA_END), while other actions are limited to main inventory and hotbar. Other menus
     * defer to SelectedItemUseMenus.canUseSlot.
     */
    private static SourceResolution resolveSource(
            ServerPlayer player,
            AbstractContainerMenu menu,
            SelectedItemActionPayload payload
    ) {
        if (payload.source() == SelectedItemActionPayload.Source.CARRIED) {
            return SourceResolution.ok(new CarriedSource(menu));
        }

        int slotId = payload.menuSlot();
        // A negative or out-of-range index from the client becomes INVALID_SOURCE instead of an
        // exception from the list lookup.
        if (slotId < 0 || slotId >= menu.slots.size()) {
            return SourceResolution.error(SelectedItemActionResult.INVALID_SOURCE);
        }
        Slot slot = menu.slots.get(slotId);
        if (menu instanceof DTCCharacterMenu characterMenu) {
            boolean backpackItem = payload.action() == SelectedItemActionPayload.Action.EQUIP
                    ? isBackpackMenuSlot(slotId)
                    : isCharacterUseMenuSlot(slotId);
            if (!backpackItem) {
                return SourceResolution.error(SelectedItemActionResult.INVALID_SOURCE);
            }
            // Slots in the extra range that are not usable PocketSlots are reported as
            // SLOT_LOCKED, which is distinct from the generic unavailable result below.
            if (slotId >= DTCCharacterMenu.EXTRA_START && slotId < DTCCharacterMenu.EXTRA_END) {
                if (!(slot instanceof DTCCharacterMenu.PocketSlot pocket) || !pocket.isUsable()) {
                    return SourceResolution.error(SelectedItemActionResult.SLOT_LOCKED);
                }
            }
            // Refuses inactive slots and slots the player may not take from, even when the index
            // is valid.
            if (!slot.isActive() || !slot.mayPickup(player)) {
                return SourceResolution.error(SelectedItemActionResult.SOURCE_UNAVAILABLE);
            }
            return SourceResolution.ok(new MenuSlotSource(player, characterMenu, slot));
        }
        if (!SelectedItemUseMenus.canUseSlot(menu, slot, player)) {
            return SourceResolution.error(SelectedItemActionResult.SOURCE_UNAVAILABLE);
        }
        // Loot slots get a wrapper that can be read but never written, so only the in-place use
        // path can change them.
        return SourceResolution.ok(new LootSlotSource(slot));
    }

    /**
     * Runs every check on a copy so nothing is touched until all preconditions pass, then
     * dispatches by source kind. Rejections come in this order: not consumable, an empty water
     * container, a reusable item in a loot menu that requires withdrawal first, a
     * Consumable.canConsume refusal, an item already in use or on cooldown, and no room for a use
     * remainder.
     */
    private static SelectedItemActionResult use(
            ServerPlayer player,
            AbstractContainerMenu menu,
            ItemSource source
    ) {
        ItemStack stack = source.current().copy();
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable == null) {
            return SelectedItemActionResult.NOT_CONSUMABLE;
        }
        WaterContainerData water = stack.get(ModDataComponents.WATER_CONTAINER.get());
        // A water container that reports empty cannot be drunk, even though it carries a
        // consumable component.
        if (water != null && water.isEmpty()) {
            return SelectedItemActionResult.CANNOT_CONSUME;
        }
        // Whether withdrawal is required depends on the menu class name, whether the loot slot
        // really belongs to the player's own inventory, and whether the item is a water container.
        if (source instanceof LootSlotSource lootSlot && SelectedItemUseMenus.requiresWithdrawalForReusable(
                menu.getClass().getName(),
                lootSlot.slot().container == player.getInventory(),
                water != null
        )) {
            return SelectedItemActionResult.WITHDRAW_REUSABLE_FIRST;
        }
        if (!consumable.canConsume(player, stack)) {
            return SelectedItemActionResult.CANNOT_CONSUME;
        }
        if (player.isUsingItem() || player.getCooldowns().isOnCooldown(stack)) {
            return SelectedItemActionResult.CANNOT_CONSUME;
        }
        // Checked before any mutation, because a remainder with nowhere to go mid-use could not be
        // undone here.
        if (!hasSafeExtraRemainderSpace(player, source, stack)) {
            return SelectedItemActionResult.NO_SAFE_REMAINDER_SPACE;
        }

        if (source instanceof MenuSlotSource menuSlot) {
            return useFromMenuSlot(player, (DTCCharacterMenu) menu, menuSlot, stack);
        }
        if (source instanceof LootSlotSource lootSlot) {
            return useFromLootSlot(player, menu, lootSlot);
        }
        return useFromCarried(player, menu);
    }

    /**
     * Finishes the use directly on the cursor stack. The supplier lets the transaction confirm
     * that this menu is still open, and the function performs the finish together with the
     * item-use event. A false return maps to STATE_CHANGED and a runtime exception maps to
     * ACTION_FAILED. State is broadcast in both cases because the cursor may already have changed.
     */
    private static SelectedItemActionResult useFromCarried(ServerPlayer player, AbstractContainerMenu menu) {
        try {
            boolean finished = SelectedItemUseTransaction.finishCarried(
                    menu,
                    () -> player.containerMenu == menu,
                    copy -> finishUsingWithEvent(player, copy)
            );
            finishMutation(player, menu);
            return finished ? SelectedItemActionResult.USED : SelectedItemActionResult.STATE_CHANGED;
        } catch (RuntimeException exception) {
            finishMutation(player, menu);
            return SelectedItemActionResult.ACTION_FAILED;
        }
    }

    /**
     * Consumes the stack where it lies in the loot slot. An occupied cursor is refused before
     * anything changes. Once the transaction starts, finishMutation runs on every outcome so that
     * a partial change still reaches the client.
     */
    private static SelectedItemActionResult useFromLootSlot(
            ServerPlayer player,
            AbstractContainerMenu menu,
            LootSlotSource lootSource
    ) {
        if (!menu.getCarried().isEmpty()) {
            return SelectedItemActionResult.CURSOR_MUST_BE_EMPTY;
        }
        try {
            if (!SelectedItemUseTransaction.finishInPlace(
                    lootSource.slot(),
                    copy -> finishUsingWithEvent(player, copy)
            )) {
                finishMutation(player, menu);
                return SelectedItemActionResult.STATE_CHANGED;
            }
        } catch (RuntimeException exception) {
            finishMutation(player, menu);
            return SelectedItemActionResult.ACTION_FAILED;
        }
        finishMutation(player, menu);
        return SelectedItemActionResult.USED;
    }

    /**
     * Uses a character-menu stack by moving it to the cursor, finishing the use there, then trying
     * to put the result back. expectedBefore is the copy validated in use, and the slot must still
     * match it for the move to happen. The result code tells the client whether the result landed
     * back in the slot or is still on the cursor.
     */
    private static SelectedItemActionResult useFromMenuSlot(
            ServerPlayer player,
            DTCCharacterMenu menu,
            MenuSlotSource source,
            ItemStack expectedBefore
    ) {
        // The cursor serves as the staging place for the stack, so it must start empty or its
        // contents would be overwritten.
        if (!menu.getCarried().isEmpty()) {
            return SelectedItemActionResult.CURSOR_MUST_BE_EMPTY;
        }
        BackpackSelectedTransfer.Context transfer = null;
        // Extra slots are never emptied directly. The prepared context moves the stack to the
        // cursor and signals uncertainty by exception, which is answered with a rebroadcast and
        // ACTION_FAILED.
        if (BackpackSelectedTransfer.extra(source.slot())) {
            transfer = BackpackSelectedTransfer.prepare(player, menu, expectedBefore);
            if (transfer == null) {
                return SelectedItemActionResult.SOURCE_UNAVAILABLE;
            }
            try {
                if (!transfer.takeToCursor(source.slot(), expectedBefore)) {
                    return SelectedItemActionResult.STATE_CHANGED;
                }
            } catch (BackpackSelectedTransfer.UncertainTransfer exception) {
                finishMutation(player, menu);
                return SelectedItemActionResult.ACTION_FAILED;
            }
        } else if (!source.write(ItemStack.EMPTY, expectedBefore)) {
            if (source.slot().container == player.getInventory() && source.current().isEmpty()) {
                // The rejected write still emptied the inventory slot; keep the stack on the cursor.
                menu.setCarried(expectedBefore.copy());
            }
            finishMutation(player, menu);
            return SelectedItemActionResult.STATE_CHANGED;
        } else {
            // The slot was emptied, so the validated stack now lives on the cursor for
            // finishCarried to consume.
            menu.setCarried(expectedBefore.copy());
        }
        // result is the cursor stack after the use; an empty result means nothing is left to
        // return.
        ItemStack result;
        try {
            if (!SelectedItemUseTransaction.finishCarried(
                    menu,
                    () -> player.containerMenu == menu,
                    copy -> finishUsingWithEvent(player, copy)
            )) {
                finishMutation(player, menu);
                return SelectedItemActionResult.STATE_CHANGED;
            }
            result = menu.getCarried();
        } catch (RuntimeException exception) {
            finishMutation(player, menu);
            return SelectedItemActionResult.ACTION_FAILED;
        }

        // Defaults to leaving the result on the cursor. The code is upgraded to USED only when the
        // cursor ends empty or the result went back into the source slot.
        SelectedItemActionResult resultCode = SelectedItemActionResult.USED_RESULT_ON_CURSOR;
        if (result.isEmpty()) {
            menu.setCarried(ItemStack.EMPTY);
            resultCode = SelectedItemActionResult.USED;
        } else if (transfer != null) {
            try {
                if (source.matches(ItemStack.EMPTY)
                        && source.canAccept(result)
                        && transfer.returnFromCursor(source.slot())) {
                    resultCode = SelectedItemActionResult.USED;
                }
            } catch (BackpackSelectedTransfer.UncertainTransfer exception) {
                finishMutation(player, menu);
                return SelectedItemActionResult.ACTION_FAILED;
            }
        } else if (source.matches(ItemStack.EMPTY)
                && source.canAccept(result)
                && source.write(result, ItemStack.EMPTY)) {
            // Cleared only after the result was written into the still-empty ordinary slot. For
            // example, if one item is left on the cursor and the original slot is empty and
            // accepts it, the item moves back and the result is USED.
            menu.setCarried(ItemStack.EMPTY);
            resultCode = SelectedItemActionResult.USED;
        } else {
            // The result could not go back into the slot; remove from the cursor
            // only what the slot already holds of the same item.
            reconcileCursorWithUnexpectedWrite(menu, source);
        }
        finishMutation(player, menu);
        return resultCode;
    }

    /**
     * Snapshots the stack first, because finishUsingItem can shrink or alter the stack it is
     * given. The snapshot is what ChallengeRuntime.prepareDirectUse sees and what the hook
     * receives as the used item, with 0 as the third argument. finishUsingItem is evaluated after
     * prepareDirectUse and before the hook is called. A null hook result becomes a
     * NullPointerException. Any runtime exception first calls cancelDirectUse and is then
     * rethrown, so callers can map it to ACTION_FAILED.
     */
    private static ItemStack finishUsingWithEvent(ServerPlayer player, ItemStack source) {
        ItemStack snapshot = source.copy();
        ChallengeRuntime.prepareDirectUse(player, snapshot);
        try {
            return Objects.requireNonNull(EventHooks.onItemUseFinish(
                player,
                snapshot,
                0,
                source.finishUsingItem(player.level(), player)
            ), "Item use finish event returned null");
        } catch (RuntimeException exception) {
            ChallengeRuntime.cancelDirectUse(player);
            throw exception;
        }
    }

    /**
     * Called when the use result could not be written back. If the slot now holds items matching
     * the cursor stack in item and components, that many are removed from the cursor, capped at
     * the cursor's count. Example: the cursor holds 3 bottles and the slot holds 1 bottle, so the
     * cursor drops to 2. Mismatched or empty stacks leave the cursor unchanged.
     */
    private static void reconcileCursorWithUnexpectedWrite(DTCCharacterMenu menu, ItemSource source) {
        // Extra slots must go through the transfer context, so reaching this point with one is
        // treated as an internal error.
        if (source instanceof MenuSlotSource menuSource
                && BackpackSelectedTransfer.extra(menuSource.slot())) {
            throw new IllegalStateException("backpack escrow requires its confirmed transfer path");
        }
        ItemStack expected = source.current();
        ItemStack carried = menu.getCarried();
        if (!expected.isEmpty()
                && !carried.isEmpty()
                && ItemStack.isSameItemSameComponents(expected, carried)) {
            ItemStack remainder = carried.copy();
            remainder.shrink(Math.min(expected.getCount(), remainder.getCount()));
            menu.setCarried(remainder);
        }
    }

    /**
     * Equips the selected stack into a humanoid armor slot, or into a supplemental menu slot when
     * one accepts it. SelectedItemEquipPlan splits the outcome into what stays in the source, what
     * gets equipped and what is displaced, and a displaced item needs a backpack destination.
     * State is checked before and after preparing any context. Writes go in the order source,
     * destination, equipment so they can be undone in reverse.
     */
    private static SelectedItemActionResult equip(
            ServerPlayer player,
            DTCCharacterMenu menu,
            ItemSource source
    ) {
        ItemStack selected = source.current().copy();
        // Supplemental slots take priority; only stacks that none of them accepts fall through to
        // armor handling.
        DTCCharacterMenu.SupplementalSlot supplemental = supplementalTarget(menu, selected);
        if (supplemental != null) {
            return equipSupplemental(player, menu, source, supplemental, selected);
        }
        Equippable target = selected.get(DataComponents.EQUIPPABLE);
        if (target == null) {
            return SelectedItemActionResult.NOT_EQUIPPABLE;
        }
        EquipmentSlot targetSlot = target.slot();
        if (!isHumanoidArmorSlot(targetSlot)) {
            return SelectedItemActionResult.NOT_HUMANOID_ARMOR;
        }
        if (!target.swappable()) {
            return SelectedItemActionResult.NOT_SWAPPABLE;
        }
        if (!player.canUseSlot(targetSlot)
                || !target.canBeEquippedBy(player.typeHolder())
                || !Bruecke.canEquip(selected, targetSlot, player)) {
            return SelectedItemActionResult.EQUIP_NOT_ALLOWED;
        }
        // If the selected stack sits in a pocket owned by the target equipment slot, swapping that
        // equipment would remove the pocket the stack comes from, so the action is refused.
        if (source.pocketOwner() == targetSlot) {
            return SelectedItemActionResult.SOURCE_POCKET_WOULD_CLOSE;
        }

        ItemStack before = player.getItemBySlot(targetSlot).copy();
        // The prevent-armor-change enchantment effect, as on Curse of Binding, blocks removing the
        // worn piece outside creative mode.
        if (!before.isEmpty()
                && !player.isCreative()
                && EnchantmentHelper.has(before, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)) {
            return SelectedItemActionResult.ARMOR_CHANGE_PREVENTED;
        }
        // The comparison ignores count, so an identical armor stack counts as already equipped.
        if (ItemStack.isSameItemSameComponents(selected, before)) {
            return SelectedItemActionResult.ALREADY_EQUIPPED;
        }

        // The third argument tells the plan whether the worn item could go back into the source
        // slot. Whatever the plan marks as displaced must find space elsewhere.
        SelectedItemEquipPlan plan = SelectedItemEquipPlan.create(selected, before, source.canAccept(before));
        Optional<DestinationPlan> destination = plan.displaced().isEmpty()
                ? Optional.empty()
                : findDestination(player, menu, source, targetSlot, plan.displaced());
        if (!plan.displaced().isEmpty() && destination.isEmpty()) {
            return SelectedItemActionResult.NO_SPACE_FOR_REPLACED_ARMOR;
        }
        // findDestination read live slot contents, so the source, the worn item and the
        // destination are checked again to abort cleanly if anything moved.
        if (!source.matches(selected)
                || !ItemStack.matches(player.getItemBySlot(targetSlot), before)
                || destination.isPresent() && !destination.orElseThrow().isCurrent()) {
            return SelectedItemActionResult.STATE_CHANGED;
        }
        // Also ensures the source slot can hold what the plan leaves in it.
        if (!source.canAccept(plan.sourceAfter())) {
            return SelectedItemActionResult.STATE_CHANGED;
        }

        // A context is needed when either the source or the destination is an extra slot, since
        // those slots change only through a context.
        boolean usesBackpackTransfer = source instanceof MenuSlotSource menuSource
                        && BackpackSelectedTransfer.extra(menuSource.slot())
                || destination.isPresent()
                        && BackpackSelectedTransfer.extra(destination.orElseThrow().slot());
        BackpackSelectedTransfer.Context transfer = usesBackpackTransfer
                ? BackpackSelectedTransfer.prepare(
                        player,
                        menu,
                        selected,
                        before,
                        plan.sourceAfter(),
                        plan.equippedAfter(),
                        plan.displaced(),
                        destination.isPresent() ? destination.orElseThrow().before() : ItemStack.EMPTY
                )
                : null;
        if (usesBackpackTransfer && transfer == null) {
            return SelectedItemActionResult.SOURCE_UNAVAILABLE;
        }
        // Preparing the context runs between the earlier checks and this one, so the same
        // conditions are checked again, together with the player still having this menu open.
        if (!source.matches(selected)
                || destination.isPresent() && !destination.orElseThrow().isCurrent()
                || !ItemStack.matches(player.getItemBySlot(targetSlot), before)
                || player.containerMenu != menu) {
            return SelectedItemActionResult.STATE_CHANGED;
        }

        // These flags record which writes succeeded, so the rollback below undoes only those.
        boolean sourceWritten = false;
        boolean destinationWritten = false;
        try {
            sourceWritten = source.write(plan.sourceAfter(), selected, transfer);
            if (!sourceWritten) {
                return SelectedItemActionResult.STATE_CHANGED;
            }
            if (destination.isPresent()) {
                // If the destination refuses the displaced item, the source is restored. When that
                // restore fails under a context, the context's hold result is thrown, so the catch
                // below treats it as uncertain.
                destinationWritten = destination.orElseThrow().write(transfer);
                if (!destinationWritten) {
                    boolean restored = source.write(selected, plan.sourceAfter(), transfer);
                    if (!restored && transfer != null) {
                        throw transfer.hold("selected_equipment_rollback_unconfirmed", null);
                    }
                    return SelectedItemActionResult.STATE_CHANGED;
                }
            }
            Bruecke.setItemSlot(player, targetSlot, plan.equippedAfter(), true);
        } catch (RuntimeException exception) {
            if (transfer != null) {
                transfer.hold("selected_equipment_uncertain", exception);
                finishMutation(player, menu);
                return SelectedItemActionResult.ACTION_FAILED;
            }
            Bruecke.setItemSlot(player, targetSlot, before, true);
            if (destinationWritten) {
                destination.orElseThrow().restore(transfer);
            }
            if (sourceWritten) {
                source.write(selected, plan.sourceAfter(), transfer);
            }
            return SelectedItemActionResult.ACTION_FAILED;
        }
        // Reached only after every write succeeded, so the equip notification and the item-used
        // statistic never fire for an aborted swap.
        player.onEquipItem(targetSlot, before, plan.equippedAfter());
        player.awardStat(Stats.ITEM_USED.get(plan.equippedAfter().getItem()));
        finishMutation(player, menu);
        return SelectedItemActionResult.EQUIPPED;
    }

    /**
     * Scans menu slots from index 9 up to SUPPLEMENTAL_END for SupplementalSlots that accept the
     * stack. The first empty accepting slot is returned at once. If every accepting slot is
     * occupied, the first of them is returned so its item can be replaced. Returns null when no
     * slot accepts the stack.
     */
    private static DTCCharacterMenu.@Nullable SupplementalSlot supplementalTarget(
            DTCCharacterMenu menu,
            ItemStack selected
    ) {
        DTCCharacterMenu.SupplementalSlot reusableEmpty = null;
        for (int index = 9; index < DTCCharacterMenu.SUPPLEMENTAL_END; index++) {
            if (!(menu.slots.get(index) instanceof DTCCharacterMenu.SupplementalSlot slot)
                    || !slot.mayPlace(selected)) {
                continue;
            }
            if (!slot.hasItem()) {
                return slot;
            }
            if (reusableEmpty == null) {
                reusableEmpty = slot;
            }
        }
        return reusableEmpty;
    }

    /**
     * Follows the same sequence as equip, but the target is a supplemental menu slot rather than
     * an armor slot. No pocket is excluded when searching for a destination, and the target's own
     * mayPlace must accept the planned result.
     */
    private static SelectedItemActionResult equipSupplemental(
            ServerPlayer player,
            DTCCharacterMenu menu,
            ItemSource source,
            DTCCharacterMenu.SupplementalSlot target,
            ItemStack selected
    ) {
        ItemStack before = target.getItem().copy();
        if (!before.isEmpty()
                && !player.isCreative()
                && EnchantmentHelper.has(before, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)) {
            return SelectedItemActionResult.ARMOR_CHANGE_PREVENTED;
        }
        if (ItemStack.isSameItemSameComponents(selected, before)) {
            return SelectedItemActionResult.ALREADY_EQUIPPED;
        }
        SelectedItemEquipPlan plan = SelectedItemEquipPlan.create(selected, before, source.canAccept(before));
        Optional<DestinationPlan> destination = plan.displaced().isEmpty()
                ? Optional.empty()
                : findDestination(player, menu, source, null, plan.displaced());
        if (!plan.displaced().isEmpty() && destination.isEmpty()) {
            return SelectedItemActionResult.NO_SPACE_FOR_REPLACED_ARMOR;
        }
        // All conditions are rechecked in one step. mayPlace is tested on plan.equippedAfter
        // because that is the stack actually written.
        if (!source.matches(selected)
                || !ItemStack.matches(target.getItem(), before)
                || !target.mayPlace(plan.equippedAfter())
                || destination.isPresent() && !destination.orElseThrow().isCurrent()
                || !source.canAccept(plan.sourceAfter())) {
            return SelectedItemActionResult.STATE_CHANGED;
        }
        boolean usesBackpackTransfer = source instanceof MenuSlotSource menuSource
                        && BackpackSelectedTransfer.extra(menuSource.slot())
                || destination.isPresent()
                        && BackpackSelectedTransfer.extra(destination.orElseThrow().slot());
        BackpackSelectedTransfer.Context transfer = usesBackpackTransfer
                ? BackpackSelectedTransfer.prepare(
                        player,
                        menu,
                        selected,
                        before,
                        plan.sourceAfter(),
                        plan.equippedAfter(),
                        plan.displaced(),
                        destination.isPresent() ? destination.orElseThrow().before() : ItemStack.EMPTY
                )
                : null;
        if (usesBackpackTransfer && transfer == null) {
            return SelectedItemActionResult.SOURCE_UNAVAILABLE;
        }
        if (!source.matches(selected)
                || destination.isPresent() && !destination.orElseThrow().isCurrent()
                || !ItemStack.matches(target.getItem(), before)
                || player.containerMenu != menu) {
            return SelectedItemActionResult.STATE_CHANGED;
        }
        boolean sourceWritten = false;
        boolean destinationWritten = false;
        try {
            sourceWritten = source.write(plan.sourceAfter(), selected, transfer);
            if (!sourceWritten) {
                return SelectedItemActionResult.STATE_CHANGED;
            }
            if (destination.isPresent()) {
                destinationWritten = destination.orElseThrow().write(transfer);
                if (!destinationWritten) {
                    boolean restored = source.write(selected, plan.sourceAfter(), transfer);
                    if (!restored && transfer != null) {
                        throw transfer.hold("selected_equipment_rollback_unconfirmed", null);
                    }
                    return SelectedItemActionResult.STATE_CHANGED;
                }
            }
            // Passes the old stack as the previous value, then reads the slot back. A mismatch is
            // thrown so the catch handles it like any other failure.
            target.setByPlayer(plan.equippedAfter(), before);
            target.setChanged();
            if (!ItemStack.matches(target.getItem(), plan.equippedAfter())) {
                throw new IllegalStateException("supplemental target rejected an already validated write");
            }
        } catch (RuntimeException exception) {
            if (transfer != null) {
                transfer.hold("selected_supplemental_equipment_uncertain", exception);
                finishMutation(player, menu);
                return SelectedItemActionResult.ACTION_FAILED;
            }
            // Rollback writes the old item back, using whatever the slot now holds as the previous
            // value.
            target.setByPlayer(before, target.getItem().copy());
            target.setChanged();
            if (destinationWritten) {
                destination.orElseThrow().restore(transfer);
            }
            if (sourceWritten) {
                source.write(selected, plan.sourceAfter(), transfer);
            }
            return SelectedItemActionResult.ACTION_FAILED;
        }
        player.awardStat(Stats.ITEM_USED.get(plan.equippedAfter().getItem()));
        finishMutation(player, menu);
        return SelectedItemActionResult.EQUIPPED;
    }

    /**
     * Finds a backpack slot that can take the displaced stack whole. It skips the source slot,
     * locked slots, pockets owned by the equipment slot being changed, and slots that refuse the
     * item. The first partly filled slot with the same item and components wins immediately;
     * otherwise the first empty slot found is used. The Optional is empty when nothing fits.
     */
    private static Optional<DestinationPlan> findDestination(
            ServerPlayer player,
            DTCCharacterMenu menu,
            ItemSource source,
            @Nullable EquipmentSlot excludedEquipment,
            ItemStack incoming
    ) {
        Optional<DestinationPlan> reusableEmpty = Optional.empty();
        for (int index = DTCCharacterMenu.PLAYER_MAIN_START; index < DTCCharacterMenu.EXTRA_END; index++) {
            Slot slot = menu.slots.get(index);
            if (source.uses(slot) || !isUnlockedBackpackSlot(index, slot)) {
                continue;
            }
            // A pocket tied to the equipment being replaced could disappear with the swap, so it
            // is no place for the displaced item.
            if (excludedEquipment != null
                    && slot instanceof DTCCharacterMenu.PocketSlot pocket
                    && pocket.equipmentSlot() == excludedEquipment) {
                continue;
            }
            if (!slot.mayPlace(incoming)) {
                continue;
            }
            ItemStack before = slot.getItem().copy();
            // The whole incoming stack must fit. Example: a slot limit of 64 holding 60, with 5
            // incoming, leaves room for only 4, so the slot is skipped.
            if (slot.getMaxStackSize(incoming) - before.getCount() < incoming.getCount()) {
                continue;
            }
            // An occupied slot holding a different item is passed over even when its count check
            // passed.
            if (!before.isEmpty()) {
                if (ItemStack.isSameItemSameComponents(before, incoming)) {
                    ItemStack after = before.copy();
                    after.grow(incoming.getCount());
                    return Optional.of(new DestinationPlan(player, menu, slot, before, after));
                }
            } else if (reusableEmpty.isEmpty()) {
                reusableEmpty = Optional.of(new DestinationPlan(player, menu, slot, before, incoming));
            }
        }
        return reusableEmpty;
    }

    /**
     * Decides whether a use that leaves a remainder item has room for it. The check is skipped
     * when there is no remainder component, when only one item is in the stack, or when the player
     * has infinite materials. Otherwise the remainder stack the component creates is tested
     * against main inventory, hotbar and offhand.
     */
    private static boolean hasSafeExtraRemainderSpace(
            ServerPlayer player,
            ItemSource source,
            ItemStack stack
    ) {
        UseRemainder remainder = stack.get(DataComponents.USE_REMAINDER);
        if (remainder == null || stack.getCount() <= 1 || player.hasInfiniteMaterials()) {
            return true;
        }
        if (source instanceof MenuSlotSource menuSlot
                && menuSlot.slot().container == player.getInventory()) {
            // Sources inside the player inventory need no extra capacity check.
            return true;
        }
        ItemStack carried = remainder.convertInto().create();
        if (carried.isEmpty()) {
            return true;
        }
        // Index 40 is the offhand slot in the vanilla player inventory layout.
        return hasInventoryCapacityForRemainder(
                player.getInventory().getNonEquipmentItems(),
                player.getInventory().getItem(40),
                carried
        );
    }

    /**
     * Subtracts capacity slot by slot until the remainder is covered. An empty slot counts as a
     * full stack of the remainder, a matching stack counts its unused space, and any other stack
     * counts nothing. Only the first 36 entries are read, then the offhand if it matches. Example:
     * a remainder of 2 against a first matching slot at 63 of 64 leaves 1, so scanning continues
     * until a later empty slot covers it.
     */
    static boolean hasInventoryCapacityForRemainder(
            List<ItemStack> mainAndHotbar,
            ItemStack offhand,
            ItemStack remainder
    ) {
        if (remainder.isEmpty()) {
            return true;
        }
        int remaining = remainder.getCount();
        int mainSlots = Math.min(36, mainAndHotbar.size());
        for (int index = 0; index < mainSlots; index++) {
            ItemStack existing = mainAndHotbar.get(index);
            if (existing.isEmpty()) {
                remaining -= remainder.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(existing, remainder)) {
                remaining -= Math.max(0, existing.getMaxStackSize() - existing.getCount());
            }
            if (remaining <= 0) {
                return true;
            }
        }
        if (!offhand.isEmpty() && ItemStack.isSameItemSameComponents(offhand, remainder)) {
            remaining -= Math.max(0, offhand.getMaxStackSize() - offhand.getCount());
        }
        return remaining <= 0;
    }

    /**
     * True for backpack-range slots below EXTRA_START, and for extra slots only when they are
     * usable PocketSlots.
     */
    private static boolean isUnlockedBackpackSlot(int slotIndex, Slot slot) {
        if (!isBackpackMenuSlot(slotIndex)) {
            return false;
        }
        return slotIndex < DTCCharacterMenu.EXTRA_START
                || slot instanceof DTCCharacterMenu.PocketSlot pocket && pocket.isUsable();
    }

    /**
     * Covers main inventory, hotbar and extra pocket slots as one index range.
     */
    static boolean isBackpackMenuSlot(int slotIndex) {
        return slotIndex >= DTCCharacterMenu.PLAYER_MAIN_START
                && slotIndex < DTCCharacterMenu.EXTRA_END;
    }

    static boolean isCharacterUseMenuSlot(int slotIndex) {
        // Only main inventory and hotbar slots can be used directly.
        return slotIndex >= DTCCharacterMenu.PLAYER_MAIN_START
                && slotIndex < DTCCharacterMenu.HOTBAR_END;
    }

    /**
     * Hand slots and every other equipment slot are rejected, so only the four worn-armor
     * positions can be equipped here.
     */
    static boolean isHumanoidArmorSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD
                || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.LEGS
                || slot == EquipmentSlot.FEET;
    }

    /**
     * Marks the inventory changed and sends full state for the menu the action used. If the player
     * opened another menu during the action, that menu is sent instead. The player's own inventory
     * menu is always sent, so the client is resynchronised however far the action got.
     */
    private static void finishMutation(ServerPlayer player, AbstractContainerMenu menu) {
        player.getInventory().setChanged();
        if (player.containerMenu == menu) {
            menu.broadcastFullState();
        } else {
            player.containerMenu.broadcastFullState();
        }
        player.inventoryMenu.broadcastFullState();
    }

    /**
     * Delegates to B7Reparatur.kann; repair uses it to refuse a stack before any material is
     * looked up.
     */
    public static boolean canRepair(ItemStack stack) {
        return B7Reparatur.kann(stack);
    }

    /**
     * Sets the selected stack to zero damage and consumes one repair stone, unless the player has
     * infinite materials, in which case no stone is needed. The stone is written first, then the
     * tool. If the tool write fails, the stone is put back, and ACTION_FAILED is returned only
     * when that restore also fails. The finally block broadcasts on every exit from the try, and
     * exceptions other than UncertainTransfer still propagate after it.
     */
    private static SelectedItemActionResult repair(
            ServerPlayer player,
            DTCCharacterMenu menu,
            ItemSource source
    ) {
        // The empty-cursor rule applies only to slot sources; when the cursor stack itself is
        // repaired, the cursor is the source.
        if (source instanceof MenuSlotSource && !menu.getCarried().isEmpty()) {
            return SelectedItemActionResult.CURSOR_MUST_BE_EMPTY;
        }
        ItemStack selected = source.current().copy();
        if (!canRepair(selected)) {
            return SelectedItemActionResult.NOT_REPAIRABLE;
        }

        MenuSlotSource stoneSource = player.hasInfiniteMaterials()
                ? null
                : findRepairStone(player, menu);
        if (stoneSource == null && !player.hasInfiniteMaterials()) {
            return SelectedItemActionResult.MISSING_REPAIR_STONE;
        }
        ItemStack stone = stoneSource == null ? ItemStack.EMPTY : stoneSource.current().copy();
        // Example: 3 stones become 2, and a single stone becomes a count-0 stack, which counts as
        // empty.
        ItemStack stoneAfter = stoneSource == null
                ? ItemStack.EMPTY
                : stone.copyWithCount(stone.getCount() - 1);
        // Only the damage value changes; every other component of the tool is kept.
        ItemStack invariantAfter = selected.copy();
        invariantAfter.setDamageValue(0);
        boolean usesBackpackTransfer = source instanceof MenuSlotSource sourceSlot
                        && BackpackSelectedTransfer.extra(sourceSlot.slot())
                || stoneSource != null && BackpackSelectedTransfer.extra(stoneSource.slot());
        BackpackSelectedTransfer.Context transfer = usesBackpackTransfer
                ? BackpackSelectedTransfer.prepare(
                        player,
                        menu,
                        selected,
                        invariantAfter,
                        stone,
                        stoneAfter
                )
                : null;
        if (usesBackpackTransfer && transfer == null) {
            return SelectedItemActionResult.SOURCE_UNAVAILABLE;
        }
        try {
            if (stoneSource != null && !stoneSource.write(stoneAfter, stone, transfer)) {
                return SelectedItemActionResult.STATE_CHANGED;
            }
            if (!source.write(invariantAfter, selected, transfer)) {
                if (stoneSource == null || stoneSource.write(stone, stoneAfter, transfer)) {
                    return SelectedItemActionResult.STATE_CHANGED;
                }
                return SelectedItemActionResult.ACTION_FAILED;
            }
        } catch (BackpackSelectedTransfer.UncertainTransfer exception) {
            return SelectedItemActionResult.ACTION_FAILED;
        } finally {
            finishMutation(player, menu);
        }
        return SelectedItemActionResult.REPAIRED;
    }

    /**
     * Returns the first active, pickable main-inventory or hotbar slot whose item
     * B7Reparatur.passt matches against LOOSE_STONE. Extra slots in that range must also be
     * reported accessible. Returns null when no such slot is found.
     */
    private static @Nullable MenuSlotSource findRepairStone(ServerPlayer player, DTCCharacterMenu menu) {
        for (int index = DTCCharacterMenu.PLAYER_MAIN_START; index < DTCCharacterMenu.HOTBAR_END; index++) {
            Slot slot = menu.slots.get(index);
            if (!slot.isActive() || !slot.mayPickup(player)) {
                continue;
            }
            if (B7Reparatur.passt(
                    LOOSE_STONE,
                    BuiltInRegistries.ITEM.getKey(slot.getItem().getItem())
            ) && (!BackpackSelectedTransfer.extra(slot)
                    || BackpackSelectedTransfer.accessible(player, menu, slot))) {
                return new MenuSlotSource(player, menu, slot);
            }
        }
        return null;
    }

    /**
     * Common view of where the selected stack lives, so the actions need not care which kind of
     * source they hold. For both write overloads, the first argument is the stack to store and the
     * second is the stack the source must currently hold. A false return means nothing was written
     * or the write was undone.
     */
    private interface ItemSource {
        ItemStack current();

        boolean matches(ItemStack expected);

        boolean canAccept(ItemStack stack);

        boolean write(ItemStack expected, ItemStack replacement);

        /**
         * Sources that never touch extra slots ignore the context and fall back to the plain
         * compare-and-write.
         */
        default boolean write(
                ItemStack expected,
                ItemStack replacement,
                BackpackSelectedTransfer.@Nullable Context transfer
        ) {
            return write(expected, replacement);
        }

        /**
         * Equipment slot whose pocket holds the source, or null when the source is not in a
         * pocket.
         */
        @Nullable EquipmentSlot pocketOwner();

        /**
         * Lets findDestination skip the slot the stack is being taken from.
         */
        boolean uses(Slot slot);
    }

    /**
     * Exactly one component is non-null when built through ok or error.
     */
    private record SourceResolution(
            @Nullable ItemSource source,
            @Nullable SelectedItemActionResult error
    ) {
        static SourceResolution ok(ItemSource source) {
            return new SourceResolution(source, null);
        }

        static SourceResolution error(SelectedItemActionResult result) {
            return new SourceResolution(null, result);
        }
    }

    /**
     * Planned write of a displaced stack into a backpack slot, holding both the expected prior
     * contents and the intended result.
     */
    private record DestinationPlan(
            ServerPlayer player,
            DTCCharacterMenu menu,
            Slot slot,
            ItemStack before,
            ItemStack after
    ) {
        /**
         * Copies are taken so later changes to the passed stacks cannot alter the plan.
         */
        DestinationPlan {
            before = before.copy();
            after = after.copy();
        }

        /**
         * The plan stays valid only while the slot still holds exactly before and, for extra
         * slots, is still accessible.
         */
        boolean isCurrent() {
            return (!BackpackSelectedTransfer.extra(slot)
                    || BackpackSelectedTransfer.accessible(player, menu, slot))
                    && ItemStack.matches(slot.getItem(), before);
        }

        /**
         * Rechecks the plan and the slot's limits before writing. Extra slots change only through
         * the context and fail without one. Other slots are written, marked changed and read back;
         * a mismatch or exception restores the old contents and returns false.
         */
        boolean write(BackpackSelectedTransfer.@Nullable Context transfer) {
            if (!isCurrent() || !slot.mayPlace(after) || after.getCount() > slot.getMaxStackSize(after)) {
                return false;
            }
            if (BackpackSelectedTransfer.extra(slot)) {
                return transfer != null && transfer.replace(slot, before, after);
            }
            try {
                slot.setByPlayer(after.copy(), before);
                slot.setChanged();
                if (ItemStack.matches(slot.getItem(), after)) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // Roll back below.
            }
            restore(transfer);
            return false;
        }

        /**
         * Undoes a write. For extra slots, a missing context raises an IllegalStateException and
         * an unconfirmed replacement throws the context's hold result. For other slots, before is
         * written back directly.
         */
        void restore(BackpackSelectedTransfer.@Nullable Context transfer) {
            if (BackpackSelectedTransfer.extra(slot)) {
                if (transfer == null) {
                    throw new IllegalStateException("missing extra rollback context");
                }
                if (!transfer.replace(slot, after, before)) {
                    throw transfer.hold("selected_destination_rollback_unconfirmed", null);
                }
                return;
            }
            slot.setByPlayer(before.copy(), after);
            slot.setChanged();
        }
    }

    /**
     * Source backed by a character-menu slot. Extra slots count as matching only while
     * BackpackSelectedTransfer reports them accessible, and they are writable only through a
     * context.
     */
    private record MenuSlotSource(ServerPlayer player, DTCCharacterMenu menu, Slot slot)
            implements ItemSource {
        @Override
        public ItemStack current() {
            return slot.getItem();
        }

        @Override
        public boolean matches(ItemStack expected) {
            return (!BackpackSelectedTransfer.extra(slot)
                    || BackpackSelectedTransfer.accessible(player, menu, slot))
                    && ItemStack.matches(current(), expected);
        }

        @Override
        public boolean write(
                ItemStack expected,
                ItemStack replacement,
                BackpackSelectedTransfer.@Nullable Context transfer
        ) {
            if (!BackpackSelectedTransfer.extra(slot)) {
                return write(expected, replacement);
            }
            // The context path runs the same compare and capacity checks as the plain write before
            // asking the context to swap the current stack for the new one.
            return transfer != null
                    && matches(replacement)
                    && canAccept(expected)
                    && transfer.replace(slot, replacement, expected);
        }

        /**
         * A locked pocket accepts nothing, not even an empty stack. Otherwise an empty stack
         * always fits, and anything else must pass mayPlace and the slot's per-item stack limit.
         */
        @Override
        public boolean canAccept(ItemStack stack) {
            if (slot instanceof DTCCharacterMenu.PocketSlot pocket && !pocket.isUsable()) {
                return false;
            }
            return stack.isEmpty()
                    || slot.mayPlace(stack) && stack.getCount() <= slot.getMaxStackSize(stack);
        }

        @Override
        public boolean write(ItemStack expected, ItemStack replacement) {
            // Refusing extra slots here forces every change to them through the three-argument
            // write with a context.
            if (BackpackSelectedTransfer.extra(slot)) {
                return false;
            }
            if (!matches(replacement) || !canAccept(expected)) {
                return false;
            }
            // The written value is read back, so a slot that silently altered it is treated as a
            // failed write.
            try {
                slot.setByPlayer(expected.copy(), replacement);
                slot.setChanged();
                if (matches(expected)) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // Fall through and restore the source slot.
            }
            restore(replacement);
            return false;
        }

        /**
         * Writes the previous stack back, passing the slot's current contents as the old value.
         * Exceptions are swallowed, so callers only learn of a failed restore through later
         * matches checks.
         */
        private void restore(ItemStack replacement) {
            try {
                ItemStack current = current().copy();
                slot.setByPlayer(replacement.copy(), current);
                slot.setChanged();
            } catch (RuntimeException ignored) {
                // Best-effort rollback.
            }
        }

        @Override
        public @Nullable EquipmentSlot pocketOwner() {
            return slot instanceof DTCCharacterMenu.PocketSlot pocket
                    ? pocket.equipmentSlot()
                    : null;
        }

        @Override
        public boolean uses(Slot otherSlot) {
            return slot == otherSlot;
        }
    }

    /**
     * Source backed by a loot-menu slot. It can be read and matched but accepts no writes, so it
     * changes only through SelectedItemUseTransaction.finishInPlace in the use path.
     */
    private record LootSlotSource(Slot slot) implements ItemSource {
        @Override
        public ItemStack current() {
            return slot.getItem();
        }

        @Override
        public boolean matches(ItemStack expected) {
            return ItemStack.matches(current(), expected);
        }

        @Override
        public boolean canAccept(ItemStack stack) {
            return false;
        }

        @Override
        public boolean write(ItemStack expected, ItemStack replacement) {
            return false;
        }

        @Override
        public @Nullable EquipmentSlot pocketOwner() {
            return null;
        }

        @Override
        public boolean uses(Slot otherSlot) {
            return slot == otherSlot;
        }
    }

    /**
     * Source backed by the menu cursor. It accepts any stack. A write replaces the cursor only
     * after confirming it holds the expected prior stack, then reads the result back. It occupies
     * no slot, so uses is always false.
     */
    private record CarriedSource(AbstractContainerMenu menu) implements ItemSource {
        @Override
        public ItemStack current() {
            return menu.getCarried();
        }

        @Override
        public boolean matches(ItemStack expected) {
            return ItemStack.matches(current(), expected);
        }

        @Override
        public boolean canAccept(ItemStack stack) {
            return true;
        }

        @Override
        public boolean write(ItemStack expected, ItemStack replacement) {
            if (!matches(replacement)) {
                return false;
            }
            menu.setCarried(expected.copy());
            return matches(expected);
        }

        @Override
        public @Nullable EquipmentSlot pocketOwner() {
            return null;
        }

        @Override
        public boolean uses(Slot slot) {
            return false;
        }
    }
}
