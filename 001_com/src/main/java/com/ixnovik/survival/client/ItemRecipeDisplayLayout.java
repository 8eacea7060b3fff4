/*
 * Turns a server recipe display into a plain layout: a kind tag, a grid size in columns and rows,
 * and inputs that each carry a slot display, a cell position and a role. `from` checks the
 * display's concrete type. Shaped and shapeless crafting go through `grid`, which places
 * ingredients row by row. Furnace, stonecutter and smithing get fixed layouts. Any other display,
 * or a grid with no usable size, becomes an empty "unknown_inputs" layout with zero columns and
 * rows.
 */
package com.ixnovik.survival.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;

/**
 * Produces one translation-independent projection for supported server displays.
 */
record ItemRecipeDisplayLayout(
        String kind,
        int columns,
        int rows,
        List<Input> inputs
) {
    ItemRecipeDisplayLayout {
        // `List.copyOf` makes the stored inputs unmodifiable. It throws NullPointerException for a
        // null list or a null element.
        inputs = List.copyOf(inputs);
    }

    static ItemRecipeDisplayLayout from(RecipeDisplay display) {
        if (display instanceof ShapedCraftingRecipeDisplay shaped) {
            return grid("shaped", shaped.width(), shaped.height(), shaped.ingredients());
        }
        if (display instanceof ShapelessCraftingRecipeDisplay shapeless) {
            // Columns are capped at three and never drop below one. With 5 ingredients, columns =
            // min(3, 5) = 3 and rows = (5 + 2) / 3 = 2. With no ingredients, the layout is 1x1
            // with no inputs.
            int columns = Math.min(3, Math.max(1, shapeless.ingredients().size()));
            return grid("shapeless", columns, Math.max(1, (shapeless.ingredients().size() + columns - 1) / columns),
                    shapeless.ingredients());
        }
        if (display instanceof FurnaceRecipeDisplay furnace) {
            // The furnace layout is one column, with the ingredient in row 0 and the fuel beneath
            // it in row 1.
            return new ItemRecipeDisplayLayout("furnace", 1, 2, List.of(
                    new Input(furnace.ingredient(), 0, 0, "ingredients"),
                    new Input(furnace.fuel(), 0, 1, "fuel")));
        }
        if (display instanceof StonecutterRecipeDisplay stonecutter) {
            return new ItemRecipeDisplayLayout("stonecutting", 1, 1,
                    List.of(new Input(stonecutter.input(), 0, 0, "ingredients")));
        }
        if (display instanceof SmithingRecipeDisplay smithing) {
            return new ItemRecipeDisplayLayout("smithing", 3, 1, List.of(
                    new Input(smithing.template(), 0, 0, "template"),
                    new Input(smithing.base(), 1, 0, "base"),
                    new Input(smithing.addition(), 2, 0, "addition")));
        }
        // Unsupported display types keep no slots, so callers can show nothing instead of
        // guessing.
        return new ItemRecipeDisplayLayout("unknown_inputs", 0, 0, List.of());
    }

    private static ItemRecipeDisplayLayout grid(
            String kind, int columns, int rows, List<SlotDisplay> ingredients) {
        // This guard also keeps `index % columns` below from dividing by zero when a shaped
        // display reports zero width.
        if (columns < 1 || rows < 1) {
            return new ItemRecipeDisplayLayout("unknown_inputs", 0, 0, List.of());
        }
        List<Input> inputs = new ArrayList<>();
        for (int index = 0; index < ingredients.size(); index++) {
            // Ingredients fill the grid row by row: with three columns, index 4 lands in column 1,
            // row 1.
            inputs.add(new Input(ingredients.get(index), index % columns, index / columns, "ingredients"));
        }
        return new ItemRecipeDisplayLayout(kind, columns, rows, inputs);
    }

    /**
     * One slot of the layout. Column and row are zero-based cells, and role names what the slot
     * holds, such as "ingredients" or "fuel".
     */
    record Input(SlotDisplay display, int column, int row, String role) {
    }
}
