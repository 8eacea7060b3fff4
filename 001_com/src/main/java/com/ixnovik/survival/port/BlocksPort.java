/*
 * Registers a block with a DeferredRegister, building its properties from a fresh default set
 * passed through the caller's operator.
 */
package com.ixnovik.survival.port;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class BlocksPort {

    private BlocksPort() {}

    public static <B extends Block> DeferredBlock<B> registerBlock(DeferredRegister.Blocks blocks,
                                                                   String name,
                                                                   Function<BlockBehaviour.Properties, ? extends B> factory,
                                                                   UnaryOperator<BlockBehaviour.Properties> properties) {
        // The operator receives a new Properties.of() on each call, so one block's settings are
        // not shared with another's. For example, p -> p.strength(2f) hands the factory default
        // properties with strength 2.
        return blocks.registerBlock(name, factory, properties.apply(BlockBehaviour.Properties.of()));
    }
}
