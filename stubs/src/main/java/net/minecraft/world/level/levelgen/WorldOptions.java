// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.levelgen;

/** A world's generation options. */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
