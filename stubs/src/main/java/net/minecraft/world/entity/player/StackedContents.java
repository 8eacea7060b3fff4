// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.player;

/** Counts of the items available to a recipe book (the older-version name). */
public class StackedContents {
}
