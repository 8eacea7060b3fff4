// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.recipebook;

import net.minecraft.world.item.crafting.Recipe;

/** Places a recipe book recipe's ingredients into a menu's grid. */
public class ServerPlaceRecipe<R extends Recipe<?>> {
}
