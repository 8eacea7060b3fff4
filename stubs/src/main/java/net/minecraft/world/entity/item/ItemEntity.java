// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item stack lying in the world. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item; }

    /** No player can pick the stack up for the next 10 ticks. */
    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    /** Each tick counts the pickup delay down. */
    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
    }

    /** A player touches the stack: once the pickup delay is over, what fits goes into the player's inventory, and an emptied entity goes. */
    @Override
    public void playerTouch(Player player) {
        if (pickupDelay > 0) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }
}
