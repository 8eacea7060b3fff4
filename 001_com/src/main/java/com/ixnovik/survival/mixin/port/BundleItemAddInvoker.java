/*
 * Exposes BundleItem's static m_150763_ method, which takes two stacks and returns an int, as a
 * static method that other code can call through this interface.
 */
package com.ixnovik.survival.mixin.port;

import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(BundleItem.class)
public interface BundleItemAddInvoker {
    @Invoker("m_150763_")
    static int dtc$add(ItemStack bundle, ItemStack added) {
        throw new AssertionError();
    }
}
