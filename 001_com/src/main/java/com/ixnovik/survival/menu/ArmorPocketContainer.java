/*
 * Exposes the pocket contents stored on one equipped armor piece as a four-slot Container. Every
 * access first calls refreshBinding, which reloads the local item list whenever the armor stack or
 * its pocket or modification component is replaced. Every change is written back to the armor's
 * POCKET_CONTENTS component through persist. While activation is not ACTIVE, slots read empty and
 * all writes are ignored.
 */
package com.ixnovik.survival.menu;

import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.equipment.PocketContentsData;
import com.ixnovik.survival.equipment.PocketItemRules;
import com.ixnovik.survival.equipment.PocketStorage;
import com.ixnovik.survival.registry.ModDataComponents;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

final class ArmorPocketContainer implements Container {
	private final Player owner;
	private final EquipmentSlot equipmentSlot;
	/**
	 * Working mirror of the armor's pocket component; refreshBinding rebuilds it whenever the
	 * binding changes.
	 */
	private final NonNullList<ItemStack> items = NonNullList.withSize(PocketLayout.SLOTS_PER_POCKET_MOD, ItemStack.EMPTY);
	/**
	 * These hold the stack and component instances that were last loaded. refreshBinding compares
	 * them by identity to detect that the armor was swapped or that its data was rewritten
	 * elsewhere.
	 */
	private ItemStack boundArmor = ItemStack.EMPTY;
	private @Nullable PocketContentsData boundComponent;
	private @Nullable ArmorModificationData boundModifications;
	private PocketStorage.Activation activation = PocketStorage.Activation.NO_MOD;

	ArmorPocketContainer(Player owner, EquipmentSlot equipmentSlot) {
		this.owner = owner;
		this.equipmentSlot = equipmentSlot;
	}

	PocketStorage.Activation activation() {
		refreshBinding();
		return activation;
	}

	@Override
	public int getContainerSize() {
		return items.size();
	}

	@Override
	public boolean isEmpty() {
		refreshBinding();
		return items.stream().allMatch(ItemStack::isEmpty);
	}

	@Override
	public ItemStack getItem(int slot) {
		refreshBinding();
		// Returns the live stack, so a caller that mutates it must call setChanged for the change
		// to reach the armor.
		return validIndex(slot) && activation == PocketStorage.Activation.ACTIVE ? items.get(slot) : ItemStack.EMPTY;
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		refreshBinding();
		if (!validIndex(slot) || activation != PocketStorage.Activation.ACTIVE) return ItemStack.EMPTY;
		ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
		if (!removed.isEmpty()) persist();
		return removed;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		refreshBinding();
		if (!validIndex(slot) || activation != PocketStorage.Activation.ACTIVE) return ItemStack.EMPTY;
		ItemStack removed = items.set(slot, ItemStack.EMPTY);
		if (!removed.isEmpty()) persist();
		return removed;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		refreshBinding();
		if (!validIndex(slot) || activation != PocketStorage.Activation.ACTIVE) return;
		// Empty stacks are always accepted so that a slot can be cleared. Non-empty stacks refused
		// by PocketItemRules are dropped without being stored.
		if (!stack.isEmpty() && !PocketItemRules.mayStore(stack)) return;
		// Clamps the count to the smaller of the container limit and the stack's own limit.
		stack.limitSize(getMaxStackSize(stack));
		items.set(slot, stack);
		persist();
	}

	@Override
	public void setChanged() {
		refreshBinding();
		if (activation == PocketStorage.Activation.ACTIVE) persist();
	}

	@Override
	public boolean stillValid(Player player) {
		return player == owner && player.isAlive();
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		return validIndex(slot)
				&& activation() == PocketStorage.Activation.ACTIVE
				&& PocketItemRules.mayStore(stack);
	}

	@Override
	public void clearContent() {
		refreshBinding();
		if (activation != PocketStorage.Activation.ACTIVE) return;
		items.clear();
		persist();
	}

	private void refreshBinding() {
		ItemStack currentArmor = owner.getItemBySlot(equipmentSlot);
		PocketContentsData currentComponent = currentArmor.get(ModDataComponents.POCKET_CONTENTS.get());
		ArmorModificationData currentModifications = currentArmor.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
		// The check uses identity, not equality, so a new component instance with equal data still
		// triggers a full reload.
		if (currentArmor == boundArmor
				&& currentComponent == boundComponent
				&& currentModifications == boundModifications) return;

		boundArmor = currentArmor;
		boundComponent = currentComponent;
		boundModifications = currentModifications;
		activation = PocketStorage.activation(currentArmor);
		// The slots are cleared first so that a pocket which is no longer active reads as empty
		// instead of showing the previous armor's items.
		for (int slot = 0; slot < items.size(); slot++) {
			items.set(slot, ItemStack.EMPTY);
		}
		if (activation == PocketStorage.Activation.ACTIVE) {
			PocketContentsData contents = PocketStorage.contents(currentArmor);
			for (int slot = 0; slot < items.size(); slot++) {
				items.set(slot, contents.item(slot));
			}
		}
	}

	private void persist() {
		ItemStack currentArmor = owner.getItemBySlot(equipmentSlot);
		// If the armor in the slot was replaced or lost its active pocket, the local items are
		// discarded rather than written onto another stack. Clearing boundArmor makes the identity
		// check fail, which forces a rebind.
		if (currentArmor != boundArmor
				|| PocketStorage.activation(currentArmor) != PocketStorage.Activation.ACTIVE) {
			boundArmor = ItemStack.EMPTY;
			refreshBinding();
			return;
		}
		PocketContentsData contents = new PocketContentsData(
				1,
				4,
				items);
		currentArmor.set(ModDataComponents.POCKET_CONTENTS.get(), contents);
		// Recording this write stops the next refreshBinding from treating it as an outside change
		// and reloading.
		boundComponent = contents;
		owner.getInventory().setChanged();
	}

	private boolean validIndex(int slot) {
		return slot >= 0 && slot < items.size();
	}
}
