/*
 * Holds a crafting grid as a width, a height and a row-major list, so slot (x, y) lives at index x
 * + y * width. It answers the CraftingContainer contract from that list. It is built only through
 * the two factories: one copies a caller's list, the other reads every slot out of a live
 * container. Every mutating member of the contract returns ItemStack.f_41583_ or does nothing, so
 * recipe code can inspect the grid but never change it.
 */
package com.ixnovik.survival.port.nf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Frozen snapshot of a crafting grid.
 *
 * <p>Implements {@link CraftingContainer} so it can be used for recipe
 * matching, but the grid is frozen — {@code setItem}/{@code removeItem} are
 * no-ops.
 */
public final class CraftingInput implements CraftingContainer {
    private final int width;
    private final int height;
    private final List<ItemStack> items; // row-major

    /**
     * Nothing here checks that items.size() equals width * height; that is left to the factories'
     * callers.
     */
    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
    }

    /** Constructs the container; caller provides width/height and row-major items. */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        // List.copyOf snapshots the list, not the stacks in it, and throws NullPointerException on
        // a null list or null element.
        return new CraftingInput(width, height, List.copyOf(items));
    }

    /** Snapshots {@code container} into a frozen {@link CraftingInput}. */
    public static CraftingInput of(CraftingContainer container) {
        List<ItemStack> items = new ArrayList<>(container.m_6643_());
        for (int i = 0; i < container.m_6643_(); i++) {
            items.add(container.m_8020_(i));
        }
        // Dimensions come from the same accessors this class answers with width and height, so a
        // snapshot reports the source's shape.
        return new CraftingInput(container.m_39347_(), container.m_39346_(), items);
    }

    public int width() { return width; }
    public int height() { return height; }

    /** The grid items, row-major. */
    public List<ItemStack> items() { return items; }

    public int size() { return items.size(); }

    public ItemStack getItem(int x, int y) {
        // Example: with width 3, getItem(1, 2) reads index 1 + 2 * 3 = 7.
        return items.get(x + y * width);
    }

    /** Count of non-empty slots. */
    public int ingredientCount() {
        int n = 0;
        for (ItemStack s : items) {
            if (!s.m_41619_()) n++;
        }
        return n;
    }

    // ---- CraftingContainer contract (read-only; recipe matching only) ----

    @Override public int m_39347_() { return width; }
    @Override public int m_39346_() { return height; }
    @Override public List<ItemStack> m_280657_() { return items; }
    @Override public int m_6643_() { return items.size(); }
    /**
     * Derived from ingredientCount, so it scans the whole list on each call.
     */
    @Override public boolean m_7983_() { return ingredientCount() == 0; }
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }
    @Override public ItemStack m_7407_(int slot, int amount) { return ItemStack.f_41583_; }
    @Override public ItemStack m_8016_(int slot) { return ItemStack.f_41583_; }
    @Override public void m_6836_(int slot, ItemStack stack) { /* frozen */ }
    @Override public void m_6596_() { /* frozen */ }
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() { /* frozen */ }
    /**
     * Every stored stack is passed to m_36466_, with no filtering here.
     */
    @Override public void m_5809_(StackedContents contents) {
        for (ItemStack s : items) contents.m_36466_(s);
    }
}
