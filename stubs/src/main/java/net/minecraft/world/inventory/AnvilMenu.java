// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class AnvilMenu extends ItemCombinerMenu {
    public int repairItemCountCost;
    private final DataSlot cost = DataSlot.standalone();

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId, inventory, access);
        addDataSlot(cost);
    }

    public int getCost() {
        return cost.get();
    }

    public void setCost(int value) {
        cost.set(value);
    }
}
