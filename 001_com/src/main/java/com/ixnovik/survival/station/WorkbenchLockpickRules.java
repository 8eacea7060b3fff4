/*
 * Fetches the lockpick recipe by key and accepts it only if it is a 3x1 shaped crafting recipe of
 * iron ingot, empty cell and mechanical parts. A probe input must match it and assemble to exactly
 * one lockpick. If so, it is returned as a station view with two single-count inputs and
 * BASE_TICKS. knowledge requires the gate registered under the same id to carry exactly the
 * expected terms before asking whether the player's WERKBANK points unlock it. paymentUnit checks
 * a consumed list for one of each input, in order.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.knowledge.KnowledgeMaterialRequirement;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.knowledge.KnowledgeTier;
import com.ixnovik.survival.registry.ModItems;

import de.calsator.neofab.Bruecke;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;

/** Validates the lockpick workbench recipe and its knowledge gate. */
final class WorkbenchLockpickRules {

	static final Identifier ID = Identifier.parse("b7_survival:lockpick");
	static final ResourceKey<Recipe<?>> KEY = ResourceKey.create(Registries.RECIPE, ID);
	/**
	 * At 20 ticks per second, this is six seconds.
	 */
	static final int BASE_TICKS = 6 * 20;

	private WorkbenchLockpickRules() {
	}

	record Resolved(RecipeHolder<?> holder, StationRecipes.View view) {
	}

	static Optional<Resolved> resolve(ServerLevel level) {
		try {
			var holder = level.getServer().getRecipeManager().byKey(KEY).orElse(null);
			// Also rejects a holder whose id differs from the requested key, or any recipe that is
			// not shaped, not crafting or not 3 by 1.
			if (holder == null || !holder.id().equals(KEY) || !(holder.value() instanceof ShapedRecipe recipe)
					|| recipe.getType() != RecipeType.CRAFTING
					|| recipe.getWidth() != 3
					|| recipe.getHeight() != 1) {
				return Optional.empty();
			}
			var optionalInputs = recipe.getIngredients();
			// One optional per grid cell; the middle cell must be absent.
			if (optionalInputs.size() != 3
					|| optionalInputs.get(0).isEmpty()
					|| optionalInputs.get(1).isPresent()
					|| optionalInputs.get(2).isEmpty()
					|| !exact(optionalInputs.get(0).orElseThrow(), "minecraft:iron_ingot")
					|| !exact(optionalInputs.get(2).orElseThrow(),
							"b7_survival:mechanical_parts")) {
				return Optional.empty();
			}
			var probe = CraftingInput.of(3, 1, java.util.List.of(
					new ItemStack(Items.IRON_INGOT),
					ItemStack.EMPTY,
					new ItemStack(ModItems.MECHANICAL_PARTS.get())));
			// The probe lays out the expected items, so a recipe whose pattern or conditions
			// reject them is refused.
			if (!recipe.matches(probe, level)) {
				return Optional.empty();
			}
			var result = recipe.assemble(probe);
			// The comparison includes count and components, so a result of two lockpicks or an
			// altered stack fails.
			if (!ItemStack.matches(result, new ItemStack(ModItems.LOCKPICK.get()))) {
				return Optional.empty();
			}
			return Optional.of(new Resolved(holder, new StationRecipes.View(
					ID,
					java.util.List.of(
							new StationRecipes.Input(optionalInputs.get(0).orElseThrow(), 1),
							new StationRecipes.Input(optionalInputs.get(2).orElseThrow(), 1)),
					result.copy(),
					BASE_TICKS)));
		} catch (RuntimeException exception) {
			// Any runtime failure during lookup yields empty rather than failing the caller.
			return Optional.empty();
		}
	}

	private static boolean exact(Ingredient ingredient, String expected) {
		// True only for a non-custom ingredient built from a plain item list rather than a tag,
		// holding exactly one item whose id equals expected.
		if (Bruecke.ingredientCustom(ingredient)) {
			return false;
		}
		var values = Bruecke.ingredientValues(ingredient);
		return values.unwrapKey().isEmpty()
				&& values.size() == 1
				&& values.get(0).unwrapKey()
						.map(key -> key.identifier().toString().equals(expected))
						.orElse(false);
	}

	static boolean knowledge(ServerPlayer player) {
		// Returns false before the catalog is ready, when no gate exists, or when any gate field
		// differs from these values. Changed gate data therefore locks the recipe instead of
		// applying other terms.
		if (!KnowledgeRecipeGateManager.catalogReady()) {
			return false;
		}
		var gate = KnowledgeRecipeGateManager.gate(ID);
		if (gate.isEmpty()) {
			return false;
		}
		var selected = gate.orElseThrow();
		return selected.recipeId().equals(ID)
				&& selected.resultItemId().equals(ID)
				&& selected.modelId().equals(ID)
				&& selected.series() == KnowledgeSeries.WERKBANK
				&& selected.requiredTier() == KnowledgeTier.T2
				&& selected.requiredPoints() == 12
				&& selected.stationTranslationKey().equals("knowledge.station.b7_survival.crafting")
				&& selected.materials().equals(java.util.List.of(
						new KnowledgeMaterialRequirement(java.util.List.of("minecraft:iron_ingot"), 1),
						new KnowledgeMaterialRequirement(
								java.util.List.of("b7_survival:mechanical_parts"), 1)))
				&& selected.isUnlocked(KnowledgeService.data(player)
						.points(KnowledgeSeries.WERKBANK));
	}

	static int knowledgePoints(ServerPlayer player) {
		// Raw WERKBANK points, without any of the gate checks done in knowledge.
		return KnowledgeService.data(player).points(KnowledgeSeries.WERKBANK);
	}

	static boolean paymentUnit(java.util.List<ItemStack> consumed) {
		// Order and counts are strict: iron first and parts second, one each. For example, [iron
		// x2, parts x1] or [parts, iron] both fail.
		return consumed.size() == 2
				&& consumed.get(0).is(Items.IRON_INGOT)
				&& consumed.get(0).getCount() == 1
				&& consumed.get(1).is(ModItems.MECHANICAL_PARTS.get())
				&& consumed.get(1).getCount() == 1;
	}
}
