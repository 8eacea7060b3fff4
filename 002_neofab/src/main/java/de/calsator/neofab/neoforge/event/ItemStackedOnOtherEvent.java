/*
 * Reports a menu click that places the carried stack on the stack in a slot, with the click
 * action, the player and access to the carried slot. When a listener cancels, the event takes over
 * the click, and getCancellationResult tells the caller whether something happened.
 */
package de.calsator.neofab.neoforge.event;

import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Ein getragener Stapel wird in einem Menü auf einen anderen gelegt; abgebrochen übernimmt das
 *  Ereignis die Handlung und meldet, ob sie stattfand. */
public class ItemStackedOnOtherEvent extends Event implements ICancellableEvent {
    private final ItemStack carriedItem;
    private final ItemStack stackedOnItem;
    private final Slot slot;
    private final ClickAction clickAction;
    private final Player player;
    /**
     * Through this access a listener can set the stack the player is carrying, not only read
     * carriedItem.
     */
    private final SlotAccess carriedSlotAccess;
    /**
     * A primitive boolean, so a cancel without setCancellationResult reports false, meaning
     * nothing happened.
     */
    private boolean cancellationResult;

    public ItemStackedOnOtherEvent(ItemStack carriedItem, ItemStack stackedOnItem, Slot slot, ClickAction clickAction,
                                   Player player, SlotAccess carriedSlotAccess) {
        this.carriedItem = carriedItem;
        this.stackedOnItem = stackedOnItem;
        this.slot = slot;
        this.clickAction = clickAction;
        this.player = player;
        this.carriedSlotAccess = carriedSlotAccess;
    }

    public ItemStack getCarriedItem() {
        return carriedItem;
    }

    public ItemStack getStackedOnItem() {
        return stackedOnItem;
    }

    public Slot getSlot() {
        return slot;
    }

    public ClickAction getClickAction() {
        return clickAction;
    }

    public Player getPlayer() {
        return player;
    }

    public SlotAccess getCarriedSlotAccess() {
        return carriedSlotAccess;
    }

    /** Was der Klick bei Abbruch meldet: ob etwas geschah. */
    public boolean getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(boolean result) {
        this.cancellationResult = result;
    }
}
