/*
 * Binds a RegistryObject for an item to the registry key f_256913_, the same key
 * DeferredRegister.Items uses. It returns the resolved item directly as its m_5456_.
 */
package com.ixnovik.survival.port.nf;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.RegistryObject;

/**
 * Item specialisation of {@link DeferredHolder} — adds {@link #toStack()}/{@link #toStack(int)}
 * and conforms to {@link ItemLike} so the holder can be passed wherever an item is expected.
 *
 * <p>All other accessors are inherited from {@link DeferredHolder}.
 */
public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(RegistryObject<T> registryObject) {
        super(Registries.f_256913_, registryObject);
    }

    @Override
    public Item m_5456_() {
        // No extra lookup is needed, since the resolved entry is itself the item.
        return get();
    }

    public ItemStack toStack() {
        return new ItemStack(get());
    }

    public ItemStack toStack(int count) {
        // The count goes to the ItemStack constructor unchecked.
        return new ItemStack(get(), count);
    }
}
