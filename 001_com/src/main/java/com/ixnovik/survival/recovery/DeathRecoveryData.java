/*
 * Holds the per-player death-recovery state: whether a respawn is awaited, a nine-slot retained
 * hotbar with its selected slot, and the pending backpack entries. CODEC supplies defaults for
 * every missing field. The constructor validates the data and copies it, so instances never
 * change, and withPending and afterHotbarRestore return new records.
 */
package com.ixnovik.survival.recovery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public record DeathRecoveryData(int schemaVersion,
		boolean awaitingRespawn,
		int retainedSelectedSlot,
		List<ItemStack> retainedHotbar,
		List<PendingBackpack> pendingBackpacks) {
	public static final int CURRENT_SCHEMA = 1;
	public static final int HOTBAR_SIZE = 9;

	/**
	 * A selected slot outside 0 to 8 fails when decoding. A hotbar list of the wrong length
	 * decodes but is rejected by the constructor.
	 */
	public static final MapCodec<DeathRecoveryData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(DeathRecoveryData::schemaVersion),
			Codec.BOOL.optionalFieldOf("awaiting_respawn", false).forGetter(DeathRecoveryData::awaitingRespawn),
			Codec.intRange(0, HOTBAR_SIZE - 1)
					.optionalFieldOf("retained_selected_slot", 0)
					.forGetter(DeathRecoveryData::retainedSelectedSlot),
			ItemStack.OPTIONAL_CODEC.listOf()
					.optionalFieldOf("retained_hotbar", emptyHotbar())
					.forGetter(DeathRecoveryData::retainedHotbar),
			PendingBackpack.CODEC.listOf().optionalFieldOf("pending_backpacks", List.of())
					.forGetter(DeathRecoveryData::pendingBackpacks)
	).apply(instance, DeathRecoveryData::new));

	public DeathRecoveryData {
		// Any schema other than 1 throws, including values read from saved data.
		if (schemaVersion != CURRENT_SCHEMA) {
			throw new IllegalArgumentException("unsupported death recovery schema");
		}
		if (retainedSelectedSlot < 0 || retainedSelectedSlot >= HOTBAR_SIZE) {
			throw new IllegalArgumentException("retained selected slot must be a hotbar position");
		}
		// Each stack is copied on the way in, and the accessor copies again on the way out, so
		// callers can never change the stored stacks.
		retainedHotbar = retainedHotbar.stream().map(ItemStack::copy).toList();
		pendingBackpacks = List.copyOf(pendingBackpacks);
		// The size is checked after copying, so a hotbar list of eight or ten stacks throws.
		if (retainedHotbar.size() != HOTBAR_SIZE) {
			throw new IllegalArgumentException("retained hotbar must contain exactly nine positions");
		}
	}

	@Override
	public List<ItemStack> retainedHotbar() {
		return retainedHotbar.stream().map(ItemStack::copy).toList();
	}

	public static DeathRecoveryData empty() {
		return new DeathRecoveryData(CURRENT_SCHEMA, false, 0, emptyHotbar(), List.of());
	}

	public DeathRecoveryData withPending(List<PendingBackpack> entries) {
		return new DeathRecoveryData(schemaVersion, awaitingRespawn, retainedSelectedSlot, retainedHotbar, entries);
	}

	public DeathRecoveryData afterHotbarRestore(List<PendingBackpack> entries) {
		// Clears the respawn flag and the hotbar but keeps the selected slot.
		return new DeathRecoveryData(schemaVersion, false, retainedSelectedSlot, emptyHotbar(), entries);
	}

	public boolean hasPendingWork() {
		return awaitingRespawn || !pendingBackpacks.isEmpty();
	}

	private static List<ItemStack> emptyHotbar() {
		var slots = new ArrayList<ItemStack>(HOTBAR_SIZE);
		for (int index = 0; index < HOTBAR_SIZE; index++) {
			slots.add(ItemStack.EMPTY);
		}
		return List.copyOf(slots);
	}
}
