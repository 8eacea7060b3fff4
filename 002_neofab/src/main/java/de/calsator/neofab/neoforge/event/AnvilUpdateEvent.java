/*
 * Carries the two input stacks, the entered name and the player of an anvil computation to
 * listeners, which write back an output stack and a cost. The output starts as ItemStack.EMPTY and
 * the cost as the value passed in, so if no listener sets anything, both stay as they were.
 */
package de.calsator.neofab.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Der Amboss berechnet sein Ergebnis; Zuhörer setzen Ausgabe und Kosten oder brechen ab
 *  (dann bleibt er leer). */
public class AnvilUpdateEvent extends Event implements ICancellableEvent {
    private final ItemStack left;
    private final ItemStack right;
    private final String name;
    private final Player player;
    /**
     * Empty until a listener calls setOutput.
     */
    private ItemStack output = ItemStack.EMPTY;
    private long cost;
    private int materialCost;

    public AnvilUpdateEvent(ItemStack left, ItemStack right, String name, long cost, Player player) {
        this.left = left;
        this.right = right;
        this.name = name;
        // Starts as the caller's cost; setCost replaces it outright.
        this.cost = cost;
        this.player = player;
    }

    public ItemStack getLeft() {
        return left;
    }

    public ItemStack getRight() {
        return right;
    }

    public String getName() {
        return name;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getOutput() {
        return output;
    }

    public void setOutput(ItemStack output) {
        this.output = output;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }
}
