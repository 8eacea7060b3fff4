/*
 * Holds the top and bottom grindstone inputs with an experience amount that listeners may rewrite;
 * OnPlaceItem adds an output stack and cancellation for the moment an item is placed.
 */
package de.calsator.neofab.neoforge.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Ereignisse am Schleifstein. */
public abstract class GrindstoneEvent extends Event {
    private final ItemStack top;
    private final ItemStack bottom;
    private int xp;

    protected GrindstoneEvent(ItemStack top, ItemStack bottom, int xp) {
        this.top = top;
        this.bottom = bottom;
        // Initial experience from the caller; setXp overwrites it.
        this.xp = xp;
    }

    public ItemStack getTopItem() {
        return top;
    }

    public ItemStack getBottomItem() {
        return bottom;
    }

    public int getXp() {
        return xp;
    }

    public void setXp(int xp) {
        this.xp = xp;
    }

    /** Ein Gegenstand liegt ein; Zuhörer setzen die Ausgabe oder brechen ab (dann keine). */
    public static class OnPlaceItem extends GrindstoneEvent implements ICancellableEvent {
        /**
         * Stays ItemStack.EMPTY unless a listener sets one, so an untouched event yields no
         * output.
         */
        private ItemStack output = ItemStack.EMPTY;

        public OnPlaceItem(ItemStack top, ItemStack bottom, int xp) {
            super(top, bottom, xp);
        }

        public ItemStack getOutput() {
            return output;
        }

        public void setOutput(ItemStack output) {
            this.output = output;
        }
    }
}
