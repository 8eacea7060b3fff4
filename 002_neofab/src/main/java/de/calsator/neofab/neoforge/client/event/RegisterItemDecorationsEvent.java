/*
 * Mod bus event through which mods add decorations drawn over item stacks in slots. They are
 * kept per item in ALLE, which NeoFabKlient reads after posting to draw them for each stack.
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.client.IItemDecorator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public class RegisterItemDecorationsEvent extends Event implements IModBusEvent {
    /** The decorations of every decorated item, in registration order. */
    public static final Map<Item, List<IItemDecorator>> ALLE = new ConcurrentHashMap<>();

    private final Map<Item, List<IItemDecorator>> ziel;

    public RegisterItemDecorationsEvent(Map<Item, List<IItemDecorator>> ziel) {
        this.ziel = ziel;
    }

    public void register(ItemLike item, IItemDecorator decorator) {
        ziel.computeIfAbsent(item.asItem(), key -> new ArrayList<>()).add(decorator);
    }
}
