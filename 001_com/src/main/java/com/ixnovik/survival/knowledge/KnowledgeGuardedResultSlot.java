/*
 * Crafting result slot that hides or refuses results a server player may not take, and lets the
 * crafting quality logic prepare the item before it is shown or taken. getItem filters out
 * lockpick-blocked and special-book recipes. mayPickup repeats the knowledge check and sends
 * feedback on refusal, and onTake notifies an optional observer after the normal take. For
 * client-side players no checks run, so the server decides.
 */
package com.ixnovik.survival.knowledge;

import com.ixnovik.survival.equipment.CraftedEquipmentQuality;
import com.ixnovik.survival.specialbook.SpecialBookRecipeAccess;
import com.ixnovik.survival.station.WorkbenchLockpickOwner;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Entfernt gesperrte Endresultate, bevor SHIFT-Quick-Move oder andere Slot-Pfade sie greifen können. */
public final class KnowledgeGuardedResultSlot extends ResultSlot {
	private final ResultContainer result;
	private final Player craftingPlayer;
	private final KnowledgeCraftingQuality craftingQuality = new KnowledgeCraftingQuality();
	private final BiConsumer<Player, ItemStack> completedTakeObserver;

	public KnowledgeGuardedResultSlot(Player player, CraftingContainer crafting, ResultContainer result,
			int slot, int x, int y) {
		// Without an observer argument, a no-op observer is used.
		this(player, crafting, result, slot, x, y, (takenPlayer, stack) -> {
		});
	}

	public KnowledgeGuardedResultSlot(
			Player player,
			CraftingContainer crafting,
			ResultContainer result,
			int slot,
			int x,
			int y,
			BiConsumer<Player, ItemStack> completedTakeObserver) {
		super(player, crafting, result, slot, x, y);
		this.result = result;
		this.craftingPlayer = player;
		this.completedTakeObserver = Objects.requireNonNull(completedTakeObserver);
	}

	@Override
	public void onTake(Player player, ItemStack stack) {
		// The observer runs only after the base take has completed.
		super.onTake(player, stack);
		// Fehler des Beobachters dürfen die bereits abgeschlossene Entnahme nicht unterbrechen.
		try {
			completedTakeObserver.accept(player, stack);
		} catch (LinkageError | RuntimeException ignored) {
		}
	}

	@Override
	public ItemStack getItem() {
		ItemStack stack = super.getItem();
		// The checks need a server player and the result container; otherwise the stack passes
		// through unchanged.
		if (result != null && craftingPlayer instanceof ServerPlayer serverPlayer) {
			RecipeHolder<?> recipe = result.getRecipeUsed();
			// Vom Werkbank-Dietrich blockierte Sofortergebnisse bleiben leer.
			if (WorkbenchLockpickOwner.blocksInstant(recipe, stack)) {
				return ItemStack.EMPTY;
			}
			// Only recipes that need a special book are hidden here. Other knowledge-gated results
			// stay visible and are refused in mayPickup, which sends feedback.
			if (recipe != null && SpecialBookRecipeAccess.required(recipe.id().identifier()) != null) {
				if (!KnowledgeCraftingGuard.evaluate(serverPlayer, recipe).allowed()) {
					return ItemStack.EMPTY;
				}
			}
		}
		return result != null && craftingPlayer instanceof ServerPlayer serverPlayer
				? craftingQuality.prepare(serverPlayer, result, stack)
				: stack;
	}

	@Override
	public boolean mayPickup(final Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return true;
		}
		RecipeHolder<?> recipe = result.getRecipeUsed();
		// Uses super.getItem so the lockpick check sees the raw result rather than the prepared
		// one.
		if (WorkbenchLockpickOwner.blocksInstant(recipe, super.getItem())) {
			return false;
		}
		// Without a recipe only an empty slot counts as pickable, and a non-empty one triggers the
		// unavailable message.
		if (recipe == null) {
			if (!getItem().isEmpty()) {
				KnowledgeGuardFeedback.sendRecipeUnavailable(serverPlayer);
			}
			return getItem().isEmpty();
		}
		KnowledgeCraftingGuard.Decision decision = KnowledgeCraftingGuard.evaluate(serverPlayer, recipe);
		if (decision.allowed()) {
			Identifier recipeId = recipe.id().identifier();
			// Recipes with a quality rule are pickable only if the prepared item from getItem is
			// non-empty. All other results are normalized with the flag false before the take.
			if (KnowledgeCraftingQualityRules.rule(recipeId.toString()).isPresent()) {
				return !getItem().isEmpty();
			}
			CraftedEquipmentQuality.normalize(getItem(), false);
			return true;
		}
		KnowledgeGuardFeedback.sendDenied(serverPlayer, decision);
		return false;
	}
}
