/*
 * Defines a recipe for one station kind, made of one to six sized ingredients, a result template
 * and a positive tick time. The kind is not part of the encoded data. The codecs are built per
 * kind and inject it, so each kind gets its own serializer and recipe type. Matching asks the
 * input whether one batch of every ingredient can be taken, and assembling creates a fresh stack
 * from the template. The recipe book display lists the ingredients shapelessly and shows the
 * station item as the crafting station.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.registry.ModItems;
import com.ixnovik.survival.registry.ModRecipes;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;
import de.calsator.neofab.neoforge.common.crafting.SizedIngredient;

public final class StationRecipe implements Recipe<StationRecipeInput> {
	private final StationKind kind;
	private final List<SizedIngredient> ingredients;
	private final ItemStackTemplate result;
	private final int time;

	public StationRecipe(final StationKind kind, final List<SizedIngredient> ingredients, final ItemStackTemplate result, final int time) {
		this.kind = kind;
		// The ingredient list is stored as an unmodifiable copy, so later changes to the caller's
		// list do not affect the recipe.
		this.ingredients = List.copyOf(ingredients);
		this.result = result;
		this.time = time;
	}

	public static MapCodec<StationRecipe> mapCodec(final StationKind kind) {
		return RecordCodecBuilder.mapCodec(instance -> instance.group(
			SizedIngredient.NESTED_CODEC.listOf(1, 6)
				.fieldOf("ingredients").forGetter(StationRecipe::ingredients),
			ItemStackTemplate.CODEC.fieldOf("result").forGetter(StationRecipe::result),
			ExtraCodecs.POSITIVE_INT.fieldOf("time").forGetter(StationRecipe::time)
		).apply(instance, (list, result, time) -> new StationRecipe(kind, list, result, time)));
	}

	public static StreamCodec<RegistryFriendlyByteBuf, StationRecipe> streamCodec(final StationKind kind) {
		return StreamCodec.composite(
			SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()), StationRecipe::ingredients,
			ItemStackTemplate.STREAM_CODEC, StationRecipe::result,
			ByteBufCodecs.VAR_INT, StationRecipe::time,
			(list, result, time) -> new StationRecipe(kind, list, result, time));
	}

	public StationKind kind() { return kind; }
	public List<SizedIngredient> ingredients() { return ingredients; }
	public ItemStackTemplate result() { return result; }
	public int time() { return time; }

	@Override
	public boolean matches(final StationRecipeInput input, final Level level) {
		// One batch is checked against copies of the input stacks, so the input itself stays
		// unchanged.
		return input.canTake(ingredients, 1);
	}

	@Override
	public ItemStack assemble(final StationRecipeInput input) {
		return result.create();
	}

	@Override
	public boolean showNotification() { return false; }

	@Override
	public String group() { return ""; }

	@Override
	public RecipeSerializer<? extends Recipe<StationRecipeInput>> getSerializer() {
		return switch (kind) {
			// The switch covers every kind with no default, so adding a kind requires a new case
			// here.
			case FORGE -> ModRecipes.FORGE_SERIALIZER.get();
			case CHEMISTRY -> ModRecipes.CHEMISTRY_SERIALIZER.get();
			case CEMENT_MIXER -> ModRecipes.CEMENT_MIXER_SERIALIZER.get();
		};
	}

	@Override
	public RecipeType<? extends Recipe<StationRecipeInput>> getType() { return StationRecipes.type(kind); }

	/**
	 * NOT_PLACEABLE means the recipe book cannot move ingredients into a grid for this recipe.
	 */
	@Override
	public PlacementInfo placementInfo() { return PlacementInfo.NOT_PLACEABLE; }

	@Override
	public RecipeBookCategory recipeBookCategory() { return ModRecipes.STATION_CATEGORY.get(); }

	@Override
	public List<RecipeDisplay> display() {
		final List<SlotDisplay> inputs = new ArrayList<>();
		for (final SizedIngredient ingredient : ingredients) {
			// An ingredient needing 12 items adds its display nine times, while one needing 2 adds
			// it twice.
			final SlotDisplay displayed = ingredient.ingredient().display();
			// Each ingredient is shown at most nine times.
			for (int slot = 0; slot < Math.min(ingredient.count(), 9); ++slot) inputs.add(displayed);
		}
		final SlotDisplay machine = new SlotDisplay.ItemSlotDisplay(ModItems.STATIONS.get(kind).get());
		return List.of(new ShapelessCraftingRecipeDisplay(inputs, new SlotDisplay.ItemStackSlotDisplay(result), machine));
	}

	@Override
	public boolean isSpecial() { return true; }
}
