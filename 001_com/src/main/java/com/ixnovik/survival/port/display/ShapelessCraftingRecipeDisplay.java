/*
 * Crafting display sent under kind 1 with only its ingredient slot list.
 */
package com.ixnovik.survival.port.display;

import java.util.List;

public record ShapelessCraftingRecipeDisplay(List<SlotDisplay> ingredients, SlotDisplay result,
        SlotDisplay craftingStation) implements RecipeDisplay {
}
