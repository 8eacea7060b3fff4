package de.calsator.neofab.neoforge.transfer.access;

import net.minecraft.world.item.ItemStack;

/** Zugang zu einem Gegenstand, über den eine Fähigkeit ihn liest und ändert. */
public interface ItemAccess {
    ItemStack getStack();

    /** Zugang zu einem einzelnen Stapel. */
    static ItemAccess forStack(ItemStack stack) {
        return () -> stack;
    }
}
