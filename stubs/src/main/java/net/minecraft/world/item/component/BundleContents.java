// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());

    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public static class Mutable {
        private final List<ItemStack> items;

        public Mutable(BundleContents contents) {
            this.items = new ArrayList<>(contents.items);
        }

        /** Takes out the first stack (a copy), or null when the bundle is empty. */
        public ItemStack removeOne() {
            return items.isEmpty() ? null : items.remove(0).copy();
        }

        /** Puts the stack back in front; returns how many items went in. */
        public int tryInsert(ItemStack stack) {
            if (stack.isEmpty()) return 0;
            items.add(0, stack.copy());
            return stack.getCount();
        }

        public BundleContents toImmutable() {
            return new BundleContents(items);
        }
    }
}
