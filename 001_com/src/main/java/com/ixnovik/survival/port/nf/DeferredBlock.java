/*
 * Wraps a block registry entry so it can be handed wherever an ItemLike is expected. It answers
 * m_5456_ from the resolved block and builds stacks from that block.
 */
package com.ixnovik.survival.port.nf;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block specialisation of {@link DeferredHolder} — adds {@link #toStack()}/{@link #toStack(int)}
 * and an {@link ItemLike} conformance. Note: the block item is NOT auto-created here; callers
 * must register the item separately.
 */
public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    protected DeferredBlock(RegistryObject<T> registryObject) {
        super(Registries.f_256747_, registryObject);
    }

    @Override
    public Item m_5456_() {
        // Resolves the block on each call and asks it; no item is stored here.
        return get().m_5456_();
    }

    public ItemStack toStack() {
        return new ItemStack(get());
    }

    public ItemStack toStack(int count) {
        return new ItemStack(get(), count);
    }
}
