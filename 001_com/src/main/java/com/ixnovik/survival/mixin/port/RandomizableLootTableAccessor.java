/*
 * Gives read access to the ResourceLocation field f_59605_ of RandomizableContainerBlockEntity
 * through a generated getter, reached by casting the block entity to this interface.
 */
package com.ixnovik.survival.mixin.port;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RandomizableContainerBlockEntity.class)
public interface RandomizableLootTableAccessor {
    @Accessor("f_59605_")
    ResourceLocation dtc$getLootTable();
}
