/*
 * Registers items on a NeoForge DeferredRegister.Items, building each item's Properties by
 * applying a caller-supplied customizer to a fresh Properties instance, so no Properties object is
 * shared between registrations.
 */
package com.ixnovik.survival.port;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.world.item.Item;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ItemsPort {
    private ItemsPort() {}

    public static <I extends Item> DeferredItem<I> registerItem(DeferredRegister.Items register,
                                                                String name,
                                                                Function<Item.Properties, ? extends I> factory,
                                                                UnaryOperator<Item.Properties> customizer) {
        // The customizer runs immediately, at registration time, not when the deferred item is
        // created; whatever instance it returns is what gets registered.
        return register.registerItem(name, factory, customizer.apply(new Item.Properties()));
    }

    public static DeferredItem<Item> registerSimpleItem(DeferredRegister.Items register,
                                                        String name,
                                                        UnaryOperator<Item.Properties> customizer) {
        return register.registerSimpleItem(name, customizer.apply(new Item.Properties()));
    }
}
