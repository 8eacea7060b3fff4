// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
