/*
 * Plain item that forces a stack limit of 64 onto the given properties.
 */
package com.ixnovik.survival.item;

import net.minecraft.world.item.Item;

/** Gear modification item that stacks to 64. */
public final class GearModItem extends Item {
	public GearModItem(Properties properties) {
		super(properties.stacksTo(64));
	}
}
