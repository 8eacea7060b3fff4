// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

public class ItemStack {
    // --- added by the world stand-in (issue 9) until the owner's version lands; keep the owner's ---
    public static final ItemStack EMPTY = new ItemStack();

    private Item item;
    private int count;

    private ItemStack() {
    }

    public boolean isEmpty() { return item == null || count <= 0; }

    public Item getItem() { return item; }

    public int getCount() { return count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int amount) { count += amount; }

    public void shrink(int amount) { count -= amount; }

    public int getMaxStackSize() { return 64; }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int count) {
        ItemStack copy = new ItemStack();
        copy.item = item;
        copy.count = count;
        return copy;
    }

    public ItemStack split(int amount) {
        ItemStack taken = copyWithCount(Math.min(amount, count));
        shrink(taken.count);
        return taken;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.item == b.item; }
}
