/*
 * Base for pickup events that pairs a player with the touched item entity; it extends Event
 * directly, not PlayerEvent. Its Post subclass adds the stack as it was before pickup, while
 * getCurrentStack asks the entity on each call, so the two can be compared.
 */
package de.calsator.neofab.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Ein Spieler hat eine Gegenstands-Entität berührt und aufgehoben ({@link Post}). */
public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;
    private final ItemEntity item;

    protected ItemEntityPickupEvent(Player player, ItemEntity item) {
        this.player = player;
        this.item = item;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemEntity getItemEntity() {
        return item;
    }

    /** Nach dem Aufheben, mit dem Stapel davor und dem, was liegen blieb. */
    public static class Post extends ItemEntityPickupEvent {
        private final ItemStack originalStack;

        public Post(Player player, ItemEntity item, ItemStack originalStack) {
            super(player, item);
            this.originalStack = originalStack;
        }

        public ItemStack getOriginalStack() {
            return originalStack;
        }

        /**
         * Read from the entity on each call, not stored, so it follows later changes to that
         * entity's stack.
         */
        public ItemStack getCurrentStack() {
            return getItemEntity().getItem();
        }
    }
}
