// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world;

/** How hard the game is at one place (the stand-in's levels have no difficulty of their own). */
public class DifficultyInstance {
}
