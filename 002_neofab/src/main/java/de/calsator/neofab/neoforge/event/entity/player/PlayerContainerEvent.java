/*
 * Shares one menu field between the Open and Close events of a player. Both subclasses only
 * forward to the base constructor, so they differ only in type, which is how listeners tell
 * opening from closing.
 */
package de.calsator.neofab.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Ein Spieler öffnet oder schließt ein Menü. */
public abstract class PlayerContainerEvent extends PlayerEvent {
    /**
     * The menu being opened or closed; fixed for the event's life.
     */
    private final AbstractContainerMenu container;

    protected PlayerContainerEvent(Player player, AbstractContainerMenu container) {
        super(player);
        this.container = container;
    }

    public AbstractContainerMenu getContainer() {
        return container;
    }

    public static class Open extends PlayerContainerEvent {
        public Open(Player player, AbstractContainerMenu container) {
            super(player, container);
        }
    }

    public static class Close extends PlayerContainerEvent {
        public Close(Player player, AbstractContainerMenu container) {
            super(player, container);
        }
    }
}
