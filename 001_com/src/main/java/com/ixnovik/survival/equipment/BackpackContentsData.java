/*
 * An immutable snapshot of one owner's 18-slot backpack with a revision counter that is never
 * negative. Every stack is copied when it comes in and again when it goes out, so callers cannot
 * change the stored contents. next builds the following snapshot with the revision raised by one.
 * Equality and hashing compare stacks by item, components and count rather than by identity.
 */
package com.ixnovik.survival.equipment;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public record BackpackContentsData(UUID owner, long revision, List<ItemStack> items) {
    public static final int SCHEMA = 1, SIZE = 18;
    public BackpackContentsData {
        Objects.requireNonNull(owner, "owner");
        // Exactly SIZE entries are required. An empty slot must be ItemStack.EMPTY rather than
        // null, because the copy step below rejects null with a NullPointerException.
        if (revision < 0 || items == null || items.size() != SIZE) throw new IllegalArgumentException("backpack shape/revision");
        // Stored items are defensive copies; accessors copy again.
        List<ItemStack> copies = items.stream().map(stack -> Objects.requireNonNull(stack, "stack").copy()).toList();
        items = copies;
    }
    public List<ItemStack> items() {return items.stream().map(ItemStack::copy).toList();}
    public ItemStack item(int index) {return items.get(index).copy();}
    public boolean isEmpty() {return items.stream().allMatch(ItemStack::isEmpty);}
    /**
     * next throws an ArithmeticException instead of wrapping when revision is Long.MAX_VALUE, and
     * the constructor checks and copies the replacement list.
     */
    public boolean contentMatches(List<ItemStack> expected) {return sameItems(items, expected);} public BackpackContentsData next(List<ItemStack> replacement) {return new BackpackContentsData(owner, Math.addExact(revision, 1), replacement);}
    public static BackpackContentsData empty(UUID owner) {return new BackpackContentsData(owner, 0, emptyItems());}
    public static List<ItemStack> emptyItems() {return Collections.nCopies(SIZE, ItemStack.EMPTY);}
    public static boolean sameItems(List<ItemStack> left, List<ItemStack> right) {if (left == null || right == null || left.size() != right.size()) return false; for (int i = 0; i < left.size(); i++) if (left.get(i) == null || right.get(i) == null || !ItemStack.matches(left.get(i), right.get(i))) return false; return true;}
    @Override public boolean equals(Object object) {return object instanceof BackpackContentsData other && owner.equals(other.owner) && revision == other.revision && contentMatches(other.items);}
    /**
     * Empty slots add 0, while filled slots mix their item-and-components hash with their count.
     * These are the fields that ItemStack.matches compares in equals.
     */
    @Override public int hashCode() {int result = Objects.hash(owner, revision); for (ItemStack item : items) result = 31 * result + (item.isEmpty() ? 0 : 31 * ItemStack.hashItemAndComponents(item) + item.getCount()); return result;}
}
