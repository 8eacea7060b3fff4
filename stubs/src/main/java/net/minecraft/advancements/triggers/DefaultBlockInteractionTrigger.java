// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.advancements.triggers;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class DefaultBlockInteractionTrigger {
    public void trigger(ServerPlayer player, BlockPos pos, ItemStack item) {
    }
}
