/*
 * Presents a player's supplemental equipment attachment as a vanilla Container so a menu can show
 * and edit it. The container keeps its own list with one stack per SupplementalEquipmentSlot
 * value, in declaration order, loaded from the attachment. Every accessor first calls
 * refreshBinding, so if the attachment object was replaced elsewhere the list is reloaded before
 * use. Every mutation ends in persist, which writes a new attachment value only when the content
 * differs. On the server it then marks the inventory changed and clears cached armor and
 * environment state for the player.
 */
package com.ixnovik.survival.menu;

import com.ixnovik.survival.armor.ArmorCache;
import com.ixnovik.survival.engine.SurvivalEngine;
import com.ixnovik.survival.equipment.EquipmentTierService;
import com.ixnovik.survival.equipment.SupplementalEquipmentData;
import com.ixnovik.survival.equipment.SupplementalEquipmentRules;
import com.ixnovik.survival.equipment.SupplementalEquipmentSlot;
import com.ixnovik.survival.registry.ModAttachments;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

final class SupplementalEquipmentContainer implements Container {
    private static final int SLOT_COUNT = SupplementalEquipmentSlot.values().length;

    private final Player owner;
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /**
     * The attachment instance the list was last loaded from or written to. refreshBinding compares
     * it by identity, not by content.
     */
    private SupplementalEquipmentData boundData;

    SupplementalEquipmentContainer(Player owner) {
        this.owner = owner;
        this.boundData = owner.getData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get());
        load(boundData);
    }

    Player owner() {
        return owner;
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public boolean isEmpty() {
        refreshBinding();
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        refreshBinding();
        // Out-of-range slots read as empty instead of throwing.
        return valid(slot) ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        refreshBinding();
        if (!valid(slot)) {
            return ItemStack.EMPTY;
        }
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        // Nothing is persisted when the slot was already empty or amount removed nothing.
        if (!result.isEmpty()) {
            persist();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        refreshBinding();
        if (!valid(slot)) {
            return ItemStack.EMPTY;
        }
        ItemStack result = items.set(slot, ItemStack.EMPTY);
        if (!result.isEmpty()) {
            persist();
        }
        return result;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        refreshBinding();
        if (!valid(slot)) {
            return;
        }
        SupplementalEquipmentSlot equipment = SupplementalEquipmentSlot.values()[slot];
        // The equip rule is checked only on the server, and an empty stack always passes so a slot
        // can be cleared. A rejected stack leaves the slot unchanged and nothing is persisted.
        if (!stack.isEmpty() && !owner.level().isClientSide() && !SupplementalEquipmentRules.mayEquip(stack, equipment)) {
            return;
        }
        // Each slot holds at most one item. The passed stack itself is trimmed, so a stack of 16
        // placed here ends up with a count of 1.
        stack.limitSize(1);
        if (!owner.level().isClientSide()) {
            EquipmentTierService.initializeArmorStack(stack);
        }
        items.set(slot, stack);
        persist();
    }

    @Override
    public void setChanged() {
        persist();
    }

    @Override
    public boolean stillValid(Player player) {
        return player == owner && player.isAlive();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (!valid(slot) || stack.isEmpty()) {
            return false;
        }
        // On the client every non-empty stack in a valid slot is accepted; only the server applies
        // mayEquip.
        return owner.level().isClientSide() || SupplementalEquipmentRules.mayEquip(
                stack, SupplementalEquipmentSlot.values()[slot]);
    }

    @Override
    public void clearContent() {
        refreshBinding();
        items.clear();
        persist();
    }

    private void refreshBinding() {
        SupplementalEquipmentData current = owner.getData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get());
        if (current != boundData) {
            boundData = current;
            load(current);
        }
    }

    private void load(SupplementalEquipmentData data) {
        // Assumes the returned list has at least SLOT_COUNT entries, ordered like
        // SupplementalEquipmentSlot.values().
        var copied = data.copiedStacksInSlotOrder();
        for (int index = 0; index < SLOT_COUNT; index++) {
            items.set(index, copied.get(index));
        }
    }

    private void persist() {
        refreshBinding();
        SupplementalEquipmentData current = owner.getData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get());
        // When the content already matches, no new attachment is written and none of the server
        // side effects run, for example on a setChanged that follows no edit.
        if (current.contentMatches(items)) {
            boundData = current;
            return;
        }
        SupplementalEquipmentData replacement = current.withStacks(items);
        owner.setData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get(), replacement);
        boundData = replacement;
        // Server-only follow-up: cached armor and the player's environment entry are dropped so
        // they are rebuilt from the new equipment.
        if (!owner.level().isClientSide()) {
            owner.getInventory().setChanged();
            ArmorCache.invalidate(owner);
            if (owner instanceof ServerPlayer serverPlayer) {
                SurvivalEngine.environment().forget(serverPlayer.getUUID());
            }
        }
    }

    private static boolean valid(int slot) {
        return slot >= 0 && slot < SLOT_COUNT;
    }
}
