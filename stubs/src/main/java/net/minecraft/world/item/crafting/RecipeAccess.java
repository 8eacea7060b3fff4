// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting;

/** What a level knows of recipes; on the server it is the RecipeManager. */
public interface RecipeAccess {
}
