/*
 * Wraps the smithing table's result slot, forwarding placement, take and visibility behaviour to
 * the original slot and adding a knowledge check on pickup. The constructor copies container, slot
 * index and position from the delegate, so both slots read the same result item.
 */
package com.ixnovik.survival.knowledge;

import com.ixnovik.survival.equipment.CraftedEquipmentQuality;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Umhüllt den Ergebnis-Slot des Schmiedetischs und prüft beim Entnehmen die Wissensanforderung. */
public final class KnowledgeGuardedSmithingResultSlot extends Slot {
	private final Slot delegate;
	private final ResultContainer result;

	public KnowledgeGuardedSmithingResultSlot(Slot delegate, ResultContainer result) {
		super(delegate.container, delegate.getContainerSlot(), delegate.x, delegate.y);
		this.delegate = delegate;
		this.result = result;
	}

	@Override
	public boolean mayPlace(ItemStack stack) {
		return delegate.mayPlace(stack);
	}

	@Override
	public boolean mayPickup(Player player) {
		// A refusal by the delegate wins before any knowledge check or message.
		if (!delegate.mayPickup(player)) {
			return false;
		}
		RecipeHolder<?> recipe = result.getRecipeUsed();
		if (player instanceof ServerPlayer serverPlayer) {
			if (recipe == null) {
				if (!getItem().isEmpty()) {
					KnowledgeGuardFeedback.sendRecipeUnavailable(serverPlayer);
				}
				return getItem().isEmpty();
			}
			KnowledgeCraftingGuard.Decision decision = KnowledgeCraftingGuard.evaluate(serverPlayer, recipe);
			if (decision.allowed()) {
				// Quality is normalized with the flag true only for gated recipes; allowed results
				// without a gate pass unchanged.
				if (decision.gate().isPresent()) {
					CraftedEquipmentQuality.normalize(getItem(), true);
				}
				return true;
			}
			KnowledgeGuardFeedback.sendDenied(serverPlayer, decision);
			return false;
		}
		// Non-server players are always allowed; the check runs on the server.
		return true;
	}

	@Override
	public void onTake(Player player, ItemStack stack) {
		delegate.onTake(player, stack);
	}

	@Override
	public boolean isActive() {
		return delegate.isActive();
	}

	@Override
	public boolean isHighlightable() {
		return delegate.isHighlightable();
	}

	@Override
	public boolean isFake() {
		return delegate.isFake();
	}
}
