// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu { // supertype / type parameters: world stand-in (issue 9), keep the owner's
}
