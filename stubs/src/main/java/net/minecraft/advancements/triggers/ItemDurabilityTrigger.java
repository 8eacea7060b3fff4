// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.advancements.triggers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ItemDurabilityTrigger {
    public void trigger(ServerPlayer player, ItemStack item, int newDurability) {
    }
}
