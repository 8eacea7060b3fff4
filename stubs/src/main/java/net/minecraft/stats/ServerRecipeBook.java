// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/** The recipes a player has unlocked. */
public class ServerRecipeBook {
    private final Set<ResourceKey<Recipe<?>>> known = new HashSet<>();

    public void add(ResourceKey<Recipe<?>> recipe) {
        known.add(recipe);
    }

    public void remove(ResourceKey<Recipe<?>> recipe) {
        known.remove(recipe);
    }

    public boolean contains(ResourceKey<Recipe<?>> recipe) {
        return known.contains(recipe);
    }
}
