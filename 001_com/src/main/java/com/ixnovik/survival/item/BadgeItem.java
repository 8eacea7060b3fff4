/*
 * Item type bound to a non-null BadgeType that is fixed at construction and read back through
 * badgeType.
 */
package com.ixnovik.survival.item;

import com.ixnovik.survival.badge.BadgeType;

import java.util.Objects;

import net.minecraft.world.item.Item;

/** Item bound to one badge type. */
public final class BadgeItem extends Item {
	private final BadgeType badgeType;

	public BadgeItem(BadgeType badgeType, Properties properties) {
		super(properties);
		this.badgeType = Objects.requireNonNull(badgeType, "badgeType");
	}

	public BadgeType badgeType() {
		return badgeType;
	}
}
