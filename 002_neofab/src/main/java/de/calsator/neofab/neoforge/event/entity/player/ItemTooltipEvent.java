/*
 * Gives listeners the item stack, player, tooltip flags and context, plus the list of tooltip
 * lines itself. The list is kept by reference, so lines a listener adds, removes or reorders end
 * up in the very list the caller passed in.
 */
package de.calsator.neofab.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Die Zeilen des Tooltips eines Stapels; Zuhörer fügen Zeilen hinzu oder ändern sie. */
public class ItemTooltipEvent extends PlayerEvent {
    private final TooltipFlag flags;
    private final ItemStack itemStack;
    private final List<Component> toolTip;
    private final Item.TooltipContext context;

    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> list, TooltipFlag flags,
                            Item.TooltipContext context) {
        // The player goes to PlayerEvent and becomes the event's entity; the other values are kept
        // here.
        super(player);
        this.itemStack = itemStack;
        this.toolTip = list;
        this.flags = flags;
        this.context = context;
    }

    public TooltipFlag getFlags() {
        return flags;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** Die veränderbare Zeilenliste. */
    public List<Component> getToolTip() {
        return toolTip;
    }

    public Item.TooltipContext getContext() {
        return context;
    }
}
