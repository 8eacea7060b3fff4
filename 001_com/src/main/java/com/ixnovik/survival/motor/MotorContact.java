/*
 * Maps a block material to a contact kind through three EnumSet buckets. They are checked soil
 * first, then wood, then metal, with stone as the fallback. Contacts are sent as small ints:
 * networkId shifts the ordinal up by one so that 0 can mean no contact, and byNetworkId reverses
 * the shift.
 */
package com.ixnovik.survival.motor;

import de.ixvenia.dtccore.blockhp.BlockMaterial;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The kind of surface a motor contact hit. Declaration order defines the network ids.
 */
public enum MotorContact {
	/** Wooden materials, doors, loot containers, organic blocks and thin decoration. */
	WOOD,
	/** Earth and soft ground. */
	SOIL,
	/** Anything not in another bucket. */
	STONE,
	/** Metal, steel, machines and metal doors. */
	METAL,
	/**
	 * No material maps here. of never returns this constant, so it is reached only by id or by
	 * name.
	 */
	FLESH;

	/** The lowercase name of this contact. */
	public String id() {
		// Locale.ROOT keeps the result independent of the default locale; for example, METAL
		// becomes metal.
		return name().toLowerCase(Locale.ROOT);
	}

	private static final Set<de.ixvenia.dtccore.blockhp.BlockMaterial> SOIL_MATERIALS =
			EnumSet.of(BlockMaterial.EARTH, BlockMaterial.SOFT);
	private static final Set<de.ixvenia.dtccore.blockhp.BlockMaterial> WOOD_MATERIALS =
			EnumSet.of(
					BlockMaterial.WOOD,
					BlockMaterial.REINFORCED_WOOD,
					BlockMaterial.DOOR_WOOD,
					BlockMaterial.LOOT_CONTAINER,
					BlockMaterial.ORGANIC,
					BlockMaterial.THIN_DECOR);
	private static final Set<de.ixvenia.dtccore.blockhp.BlockMaterial> METAL_MATERIALS =
			EnumSet.of(
					BlockMaterial.METAL,
					BlockMaterial.STEEL,
					BlockMaterial.REINFORCED_METAL,
					BlockMaterial.MACHINE,
					BlockMaterial.DOOR_METAL,
					BlockMaterial.VAULT_DOOR,
					BlockMaterial.GARAGE_DOOR);

	/** The contact bucket for a material; a null or unbucketed material counts as stone. */
	public static MotorContact of(final de.ixvenia.dtccore.blockhp.BlockMaterial material) {
		if (material == null) return STONE;
		if (SOIL_MATERIALS.contains(material)) {
			return SOIL;
		}
		if (WOOD_MATERIALS.contains(material)) {
			return WOOD;
		}
		return METAL_MATERIALS.contains(material) ? METAL : STONE;
	}

	/** Network id; zero stands for no contact. */
	public static int networkId(final MotorContact contact) {
		// Example: WOOD is ordinal 0 and so id 1, and FLESH is id 5.
		return contact == null ? 0 : contact.ordinal() + 1;
	}

	public static MotorContact byNetworkId(final int networkId) {
		final MotorContact[] all = values();
		// Any id outside 1 to the constant count, including 0, gives null rather than throwing.
		return networkId < 1 || networkId > all.length ? null : all[networkId - 1];
	}
}
