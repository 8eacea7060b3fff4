// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

public class SmithingMenu extends ItemCombinerMenu {
    public SmithingMenu(int containerId, ContainerLevelAccess access) {
        super(null, containerId, access);
    }
}
