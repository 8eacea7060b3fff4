/*
 * Passes the bow stack, the level, whether ammunition is available and the draw charge of a
 * released shot to listeners. The event can be cancelled, since it implements ICancellableEvent,
 * and every value comes from the constructor.
 */
package de.calsator.neofab.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** Ein Spieler lässt die Sehne los; die Spannung lässt sich ändern, abgebrochen fliegt nichts. */
public class ArrowLooseEvent extends PlayerEvent implements ICancellableEvent {
    private final ItemStack bow;
    private final Level level;
    /**
     * Supplied by the caller; the event does not look into the player's inventory itself.
     */
    private final boolean hasAmmo;
    private int charge;

    public ArrowLooseEvent(Player player, ItemStack bow, Level level, int charge, boolean hasAmmo) {
        super(player);
        this.bow = bow;
        this.level = level;
        this.charge = charge;
        this.hasAmmo = hasAmmo;
    }

    public ItemStack getBow() {
        return bow;
    }

    public Level getLevel() {
        return level;
    }

    public boolean hasAmmo() {
        return hasAmmo;
    }

    public int getCharge() {
        return charge;
    }
}
