/*
 * Grid crafting display, sent under kind 0 with width, height and ingredient slots.
 */
package com.ixnovik.survival.port.display;

import java.util.List;

public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients,
        SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {
}
