// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client;

import java.util.List;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;

/** The recipes the client player knows, grouped as the recipe book shows them. */
public class ClientRecipeBook {
    private List<RecipeCollection> collections = List.of();

    public List<RecipeCollection> getCollections() {
        return collections;
    }

}
