// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public final class Stats {
    private Stats() {}

    public static final StatType<Item> ITEM_USED = new StatType<>();
}
