/*
 * Mod bus event through which mods attach client extensions to their items. They are kept per
 * item in ITEMS, where the item renderers look them up.
 */
package de.calsator.neofab.neoforge.client.extensions.common;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    /** The client extension of every item that has one. */
    public static final Map<Item, IClientItemExtensions> ITEMS = new ConcurrentHashMap<>();

    /** An item gets one extension; a second one for the same item is refused. */
    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike item : items) {
            if (ITEMS.putIfAbsent(item.asItem(), extensions) != null) {
                throw new IllegalStateException("Item " + item.asItem() + " already has client extensions");
            }
        }
    }

    /** The extension registered for the item, else the default. */
    public static IClientItemExtensions of(Item item) {
        return ITEMS.getOrDefault(item, IClientItemExtensions.DEFAULT);
    }
}
