/*
 * Fixed slot counts for the backpack grid, and the mapping from an extended slot index to the
 * armor piece whose pocket modification supplies that slot.
 */
package com.ixnovik.survival.menu;

import net.minecraft.world.entity.EquipmentSlot;

import org.jspecify.annotations.Nullable;

/**
 * 扩展背包槽布局 index 0..17：0..3 属胸甲，4..7 属护腿，其余无归属。
 */
public final class PocketLayout {
	/** 水平 9 列。 */
	public static final int COLUMNS = 9;
	/** 基础背包 3 行。 */
	public static final int BASE_ROWS = 3;
	/** 扩展 2 行（18 槽）。 */
	public static final int EXTRA_ROWS = 2;
	/** 基础背包槽位总数。 */
	public static final int BASE_SLOTS = BASE_ROWS * COLUMNS;
	/** 扩展槽位总数。 */
	public static final int EXTRA_SLOTS = EXTRA_ROWS * COLUMNS;
	/** 总槽数（前 27 基础 + 后 18 扩展 = 45）。 */
	public static final int TOTAL_BACKPACK_SLOTS = BASE_SLOTS + EXTRA_SLOTS;
	/** 每个盔甲配件贡献 4 槽。 */
	public static final int SLOTS_PER_POCKET_MOD = 4;
	/** 当前装备槽数。 */
	public static final int CURRENT_EQUIPMENT_SLOTS = 8;
	/** 预留槽数 = 8 装备槽 + 2。 */
	public static final int RESERVED_SLOTS = CURRENT_EQUIPMENT_SLOTS + 2;

	private PocketLayout() {
	}

	/**
	 * 扩展槽索引对应的 owner slot：
	 * <ul>
	 *   <li>0..3 → CHEST（胸甲）</li>
	 *   <li>4..7 → LEGS（护腿）</li>
	 *   <li>8..17 → null（无归属）</li>
	 * </ul>
	 * 超出 0..17 时抛出 IndexOutOfBoundsException。
	 */
	public static @Nullable EquipmentSlot ownerOfExtraSlot(int localIndex) {
		// Indices outside the extra range throw instead of returning null, so null always means an
		// in-range slot with no owner.
		if (localIndex < 0 || localIndex >= EXTRA_SLOTS) {
			throw new IndexOutOfBoundsException("extra backpack slot must be between 0 and 17");
		}
		if (localIndex < 4) return EquipmentSlot.CHEST;
		if (localIndex < 8) return EquipmentSlot.LEGS;
		return null;
	}

	/**
	 * 在 owner 槽位内的本地 ordinal（0..3）。无归属返回 -1。
	 */
	public static int ordinalWithinOwner(int localIndex) {
		EquipmentSlot owner = ownerOfExtraSlot(localIndex);
		if (owner == null) return -1;
		// Example: index 6 belongs to LEGS and gives 6 % 4 = 2, while index 10 gives -1.
		return localIndex % SLOTS_PER_POCKET_MOD;
	}
}
