// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory.tooltip;

/** Data for an image in an item's tooltip. */
public interface TooltipComponent {
}
