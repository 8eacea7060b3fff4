// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.component;

/** What makes an item in use block attacks (a shield); the stand-in's blocks every hit whole. */
public record BlocksAttacks() {
}
