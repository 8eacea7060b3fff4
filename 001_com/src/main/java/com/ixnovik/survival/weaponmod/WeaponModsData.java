/*
 * Immutable record of a weapon's mods, stored through CODEC and sent over the network through
 * STREAM_CODEC. Both codecs build values through the canonical constructors, so decoded data is
 * always clamped and normalized. withSlot and withDye return new instances instead of changing
 * this one.
 */
package com.ixnovik.survival.weaponmod;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The weapon mods installed on an item, one per slot, plus the id of an
 * applied dye item ("" for none).
 */
public record WeaponModsData(List<Installed> mods, String dye) {

	public static final int MAX_MODS = 4;

	public static final WeaponModsData EMPTY = new WeaponModsData(List.of(), "");

	public record Installed(String item, int quality, int slot) {
		public static final Codec<Installed> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.fieldOf("item").forGetter(Installed::item),
				Codec.INT.fieldOf("quality").forGetter(Installed::quality),
				// 0..3
				Codec.INT.fieldOf("slot").forGetter(Installed::slot)
		).apply(instance, Installed::new));

		public static final StreamCodec<ByteBuf, Installed> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.STRING_UTF8, Installed::item,
				ByteBufCodecs.VAR_INT, Installed::quality,
				ByteBufCodecs.VAR_INT, Installed::slot,
				Installed::new);

		/**
		 * A null item becomes "", quality is clamped to 1..6 and slot to 0..3. For example,
		 * quality 9 becomes 6 and slot -2 becomes 0.
		 */
		public Installed {
			item = item == null ? "" : item;
			quality = Math.max(1, Math.min(6, quality));
			slot = Math.max(0, Math.min(MAX_MODS - 1, slot));
		}
	}

	public static final Codec<WeaponModsData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Installed.CODEC.listOf().optionalFieldOf("mods", List.of()).forGetter(WeaponModsData::mods),
			// The applied dye item id, or "".
			Codec.STRING.optionalFieldOf("dye", "").forGetter(WeaponModsData::dye)
	).apply(instance, WeaponModsData::new));

	public static final StreamCodec<ByteBuf, WeaponModsData> STREAM_CODEC = StreamCodec.composite(
			Installed.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_MODS)), WeaponModsData::mods,
			ByteBufCodecs.STRING_UTF8, WeaponModsData::dye,
			WeaponModsData::new);

	public WeaponModsData {
		mods = normalize(mods);
		dye = dye == null ? "" : dye;
	}

	/** At most one mod per slot, no empty items, sorted by slot. */
	private static List<Installed> normalize(final List<Installed> source) {
		final List<Installed> kept = new ArrayList<>();
		final boolean[] used = new boolean[MAX_MODS];
		if (source != null) {
			for (final Installed installed : source) {
				// The first mod for a slot wins and later duplicates are dropped. Indexing used is
				// always in range because Installed already clamps slot to 0..3.
				if (installed != null && !installed.item().isEmpty() && !used[installed.slot()] && kept.size() < MAX_MODS) {
					used[installed.slot()] = true;
					kept.add(installed);
				}
			}
		}
		kept.sort(Comparator.comparingInt(Installed::slot));
		// Returns an immutable, slot-sorted list.
		return List.copyOf(kept);
	}

	/** The mod in a slot, when one is installed. */
	public Optional<Installed> inSlot(final int slot) {
		for (final Installed installed : this.mods) {
			if (installed.slot() == slot) {
				return Optional.of(installed);
			}
		}
		return Optional.empty();
	}

	/** Install into (or clear, with null) a slot. */
	public WeaponModsData withSlot(final int slot, final Installed mod) {
		final List<Installed> next = new ArrayList<>();
		for (final Installed installed : this.mods) {
			if (installed.slot() != slot) {
				next.add(installed);
			}
		}
		if (mod != null) {
			// Rebuilt so the slot argument overrides the mod's own slot.
			next.add(new Installed(mod.item(), mod.quality(), slot));
		}
		return new WeaponModsData(next, this.dye);
	}

	public WeaponModsData withDye(final String dye) {
		return new WeaponModsData(this.mods, dye);
	}

	public boolean isEmpty() {
		// True only with no mods and no dye; a dye alone keeps the data non-empty.
		return this.mods.isEmpty() && this.dye.isEmpty();
	}

}
