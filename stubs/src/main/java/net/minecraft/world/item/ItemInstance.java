// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public interface ItemInstance {
    Holder<Item> typeHolder();
}
