/*
 * Plain item that stores a string id given at construction, without checking it, and returns it
 * from id.
 */
package com.ixnovik.survival.item;

import net.minecraft.world.item.Item;

/** Workshop material item identified by a string id. */
public final class WorkshopMaterialItem extends Item {
	private final String id;

	public WorkshopMaterialItem(String id, Properties properties) {
		super(properties);
		this.id = id;
	}

	public String id() {
		return id;
	}
}
