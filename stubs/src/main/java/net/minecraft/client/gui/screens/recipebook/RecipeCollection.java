// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens.recipebook;

import java.util.List;

import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

public class RecipeCollection {
    private final List<RecipeDisplayEntry> entries;

    public RecipeCollection(List<RecipeDisplayEntry> entries) {
        this.entries = List.copyOf(entries);
    }

    public List<RecipeDisplayEntry> getRecipes() {
        return entries;
    }
}
