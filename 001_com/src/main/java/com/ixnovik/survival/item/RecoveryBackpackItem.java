/*
 * Block item for the recovery backpack whose canFitInsideContainerItems returns false, so vanilla
 * container items such as bundles and shulker boxes refuse to hold it.
 */
package com.ixnovik.survival.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Block item for the recovery backpack; it cannot be placed inside container items. */
public final class RecoveryBackpackItem extends BlockItem {
	public RecoveryBackpackItem(Block block, Properties properties) {
		super(block, properties);
	}

	@Override
	public boolean canFitInsideContainerItems() {
		return false;
	}
}
