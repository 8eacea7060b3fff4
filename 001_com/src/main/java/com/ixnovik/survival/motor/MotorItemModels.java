/*
 * Builds the auger's item properties: 2000 durability and a tool component resolved later from the
 * registry. The component denies drops from blocks that are incorrect for iron tools, and mines
 * pickaxe and shovel blocks at speed 6.
 */
package com.ixnovik.survival.motor;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Tool;

/** Item properties for the motor auger. */
public final class MotorItemModels {
    private MotorItemModels() {}

    public static Item.Properties augerProperties(Item.Properties properties) {
        return properties
            .durability(2000)
            .delayedComponent(
                DataComponents.TOOL,
                registry -> new Tool(
                    List.of(
                        Tool.Rule.deniesDrops(registry.getOrThrow(BlockTags.INCORRECT_FOR_IRON_TOOL)),
                        Tool.Rule.minesAndDrops(registry.getOrThrow(BlockTags.MINEABLE_WITH_PICKAXE), 6.0F),
                        Tool.Rule.minesAndDrops(registry.getOrThrow(BlockTags.MINEABLE_WITH_SHOVEL), 6.0F)
                    ),
                    1.0F,
                    0,
                    true
                )
            );
    }
}
