// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

/** A furnace's result slot: it counts what the player removes or shift-clicks out until the take is done. */
public class FurnaceResultSlot extends Slot {
    private final Player player;
    private int removeCount;

    public FurnaceResultSlot(Player player, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack remove(int amount) {
        if (hasItem()) removeCount += Math.min(amount, getItem().getCount());
        return super.remove(amount);
    }

    /** A shift-click took that many. */
    @Override
    protected void onQuickCraft(ItemStack stack, int amount) {
        removeCount += amount;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        super.onTake(player, stack);
    }

    /** The take is done: on the server the furnace gives the player its recipes' experience (recipe awards are
     *  not stood in); the count starts again. */
    protected void checkTakeAchievements(ItemStack stack) {
        if (player instanceof ServerPlayer serverPlayer && container instanceof AbstractFurnaceBlockEntity furnace)
            furnace.awardUsedRecipesAndPopExperience(serverPlayer);
        removeCount = 0;
    }
}
