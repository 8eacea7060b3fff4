// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.BundleContents;

/** A bundle: right-clicked onto an empty slot it puts its first stack there and keeps what does not fit. */
public class BundleItem extends Item {
    public BundleItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean overrideStackedOnOther(ItemStack bundle, Slot slot, ClickAction action, Player player) {
        BundleContents contents = bundle.get(DataComponents.BUNDLE_CONTENTS);
        if (contents == null || action != ClickAction.SECONDARY || !slot.getItem().isEmpty()) return false;
        BundleContents.Mutable mutable = new BundleContents.Mutable(contents);
        ItemStack removed = mutable.removeOne();
        if (removed != null) {
            ItemStack remaining = slot.safeInsert(removed);
            if (!remaining.isEmpty()) mutable.tryInsert(remaining);
        }
        bundle.set(DataComponents.BUNDLE_CONTENTS, mutable.toImmutable());
        return true;
    }
}
