/*
 * Holds a player's knowledge points per series as an immutable record, maps stored keys from older
 * layouts onto current series ids, and serializes the record for saving (CODEC) and for the
 * network (STREAM_CODEC). Every instance passes through the compact constructor. It checks schema
 * and revision, runs each key through normalizeLegacyKey, the schema-one table and the alias
 * table, clamps the values and rebuilds the map in enum order. addCompletedRead is the only path
 * by which points grow. It returns the same instance when nothing changes, and
 * KnowledgeReadTransaction uses that to detect an advance.
 */
package com.ixnovik.survival.knowledge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Dauerhafter Wissensfortschritt: Punkte je Stoffreihe.
 *
 * <p>{@code revision} ist ein Zustandszähler: Er wächst nur, wenn sich die Punkte tatsächlich
 * verändern.</p>
 */
public record KnowledgeData(
		int schemaVersion,
		Map<String, Integer> points,
		long revision) {
	/**
	 * Every constructed instance carries this value, because the constructor overwrites
	 * schemaVersion after it has used the given value for migration.
	 */
	public static final int CURRENT_SCHEMA = 2;
	/**
	 * Upper bound for every series; stored, decoded and added values are all clamped to
	 * 0..MAX_POINTS.
	 */
	public static final int MAX_POINTS = 100;

	/**
	 * Missing fields default to schema 0, no points and revision 0, so saved data without
	 * schema_version counts as an older layout and goes through the schema-one key table.
	 */
	public static final MapCodec<KnowledgeData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Codec.INT.optionalFieldOf("schema_version", 0).forGetter(KnowledgeData::schemaVersion),
			Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("points", Map.of())
					.forGetter(KnowledgeData::points),
			Codec.LONG.optionalFieldOf("revision", 0L).forGetter(KnowledgeData::revision)
	).apply(instance, KnowledgeData::new));

	/**
	 * Uses a fixed layout: schema, then one var-int per series in KnowledgeSeries declaration
	 * order, then the revision. No ids are sent, so both sides must share the same enum order and
	 * count.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, KnowledgeData> STREAM_CODEC =
			new StreamCodec<>() {
				@Override
				public KnowledgeData decode(RegistryFriendlyByteBuf buffer) {
					int schemaVersion = ByteBufCodecs.VAR_INT.decode(buffer);
					LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
					for (KnowledgeSeries series : KnowledgeSeries.values()) {
						// Zero values read here are dropped again by the constructor, and values
						// outside 0..MAX_POINTS are clamped.
						values.put(series.id(), ByteBufCodecs.VAR_INT.decode(buffer));
					}
					return new KnowledgeData(schemaVersion, values, ByteBufCodecs.VAR_LONG.decode(buffer));
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buffer, KnowledgeData value) {
					// After construction the stored schemaVersion is always CURRENT_SCHEMA, so the
					// constant is written directly.
					ByteBufCodecs.VAR_INT.encode(buffer, CURRENT_SCHEMA);
					for (KnowledgeSeries series : KnowledgeSeries.values()) {
						ByteBufCodecs.VAR_INT.encode(buffer, value.points(series));
					}
					ByteBufCodecs.VAR_LONG.encode(buffer, value.revision());
				}
			};

	/**
	 * Consulted only when the incoming schemaVersion is below CURRENT_SCHEMA, and before the
	 * current ids. So "weitschuss" resolves to SEHNENWERK in old data but through
	 * KnowledgeSeries.byId in current data.
	 */
	private static final Map<String, KnowledgeSeries> SCHEMA_ONE_SERIES = Map.ofEntries(
			Map.entry("weitschuss", KnowledgeSeries.SEHNENWERK),
			Map.entry("klingenwerk", KnowledgeSeries.NAHKAMPF_PRAXIS),
			Map.entry("sprengkunde", KnowledgeSeries.FEUERLINIE),
			Map.entry("waffenwartung", KnowledgeSeries.KIMME_UND_KORN),
			Map.entry("schutzwerk", KnowledgeSeries.SCHUTZWERK),
			Map.entry("werkbank", KnowledgeSeries.WERKBANK),
			Map.entry("jagdpraxis", KnowledgeSeries.WEITSCHUSS),
			Map.entry("bergungshandbuch", KnowledgeSeries.BAUPRAXIS),
			Map.entry("stromkreis", KnowledgeSeries.STROMKREIS),
			Map.entry("antrieb", KnowledgeSeries.ANTRIEB),
			Map.entry("werkstattpraxis", KnowledgeSeries.STREUKREIS),
			Map.entry("vorrat", KnowledgeSeries.VORRAT),
			Map.entry("feldmedizin", KnowledgeSeries.RETTUNGSPLAN),
			Map.entry("selbstversorgung", KnowledgeSeries.BEET_UND_BODEN)
	);

	/**
	 * Fallback for keys that match neither the schema-one table nor a current series id; several
	 * old names map to one series, and the merge below decides between them.
	 */
	private static final Map<String, KnowledgeSeries> LEGACY_ALIASES = Map.ofEntries(
			Map.entry("ballistics", KnowledgeSeries.KIMME_UND_KORN),
			Map.entry("waffenwartung", KnowledgeSeries.KIMME_UND_KORN),
			Map.entry("archery", KnowledgeSeries.SEHNENWERK),
			Map.entry("bladecraft", KnowledgeSeries.NAHKAMPF_PRAXIS),
			Map.entry("klingenwerk", KnowledgeSeries.NAHKAMPF_PRAXIS),
			Map.entry("explosives", KnowledgeSeries.FEUERLINIE),
			Map.entry("sprengkunde", KnowledgeSeries.FEUERLINIE),
			Map.entry("weapon_maintenance", KnowledgeSeries.KIMME_UND_KORN),
			Map.entry("protection_work", KnowledgeSeries.SCHUTZWERK),
			Map.entry("toolcraft", KnowledgeSeries.WERKBANK),
			Map.entry("werkrang", KnowledgeSeries.WERKBANK),
			Map.entry("hunting_field_guide", KnowledgeSeries.WEITSCHUSS),
			Map.entry("jagdpraxis", KnowledgeSeries.WEITSCHUSS),
			Map.entry("salvage_manual", KnowledgeSeries.BAUPRAXIS),
			Map.entry("bergungshandbuch", KnowledgeSeries.BAUPRAXIS),
			Map.entry("electrical_engineering", KnowledgeSeries.STROMKREIS),
			Map.entry("vehicle_technology", KnowledgeSeries.ANTRIEB),
			Map.entry("workshop_practice", KnowledgeSeries.STREUKREIS),
			Map.entry("werkstattpraxis", KnowledgeSeries.STREUKREIS),
			Map.entry("field_kitchen", KnowledgeSeries.VORRAT),
			Map.entry("field_medicine", KnowledgeSeries.RETTUNGSPLAN),
			Map.entry("feldmedizin", KnowledgeSeries.RETTUNGSPLAN),
			Map.entry("self_sufficiency", KnowledgeSeries.BEET_UND_BODEN),
			Map.entry("selbstversorgung", KnowledgeSeries.BEET_UND_BODEN)
	);

	/**
	 * Rejects schemas outside 0..CURRENT_SCHEMA and negative revisions before migrating; a null
	 * points map throws NullPointerException.
	 */
	public KnowledgeData {
		if (schemaVersion < 0 || schemaVersion > CURRENT_SCHEMA) {
			throw new IllegalArgumentException("unsupported DTC knowledge schema " + schemaVersion);
		}
		Objects.requireNonNull(points, "points");
		if (revision < 0L) {
			throw new IllegalArgumentException("knowledge revision must be non-negative");
		}

		// Veraltete IDs werden übersetzt oder verworfen; Werte werden auf 0..MAX_POINTS begrenzt.
		EnumMap<KnowledgeSeries, Integer> migrated = new EnumMap<>(KnowledgeSeries.class);
		for (Map.Entry<String, Integer> entry : points.entrySet()) {
			// Example: " DTC:Ballistics " becomes "ballistics", which resolves through
			// LEGACY_ALIASES to KIMME_UND_KORN unless it is a current id.
			String key = normalizeLegacyKey(entry.getKey());
			KnowledgeSeries series = schemaVersion < CURRENT_SCHEMA
					? SCHEMA_ONE_SERIES.get(key) : null;
			if (series == null) {
				series = KnowledgeSeries.byId(key).orElseGet(() -> LEGACY_ALIASES.get(key));
			}
			// Unknown keys and null values are skipped instead of failing the whole load.
			if (series == null || entry.getValue() == null) {
				continue;
			}
			// Values are clamped first, so -5 becomes 0 and 250 becomes 100. When two keys land on
			// the same series, for example "ballistics" and "waffenwartung", the higher value is
			// kept.
			migrated.merge(series,
					Math.max(0, Math.min(MAX_POINTS, entry.getValue())),
					Math::max);
		}

		// Rebuilding in enum order and leaving out zeros gives equal data the same map regardless
		// of input order; missing entries read as 0 through points(series).
		LinkedHashMap<String, Integer> clamped = new LinkedHashMap<>();
		for (KnowledgeSeries series : KnowledgeSeries.values()) {
			int value = migrated.getOrDefault(series, 0);
			if (value != 0) {
				clamped.put(series.id(), value);
			}
		}
		schemaVersion = CURRENT_SCHEMA;
		// The map is unmodifiable, so any change must start from a copy, as addCompletedRead does.
		points = Collections.unmodifiableMap(clamped);
	}

	public static KnowledgeData empty() {
		return new KnowledgeData(CURRENT_SCHEMA, Map.of(), 0L);
	}

	/**
	 * A null series throws NullPointerException; a series without an entry reports 0.
	 */
	public int points(KnowledgeSeries series) {
		return points.getOrDefault(Objects.requireNonNull(series, "series").id(), 0);
	}

	/**
	 * The tier is derived from the current points on every call; no tier is stored.
	 */
	public KnowledgeTier tier(KnowledgeSeries series) {
		return KnowledgeTier.fromPoints(points(series));
	}

	/** Addiert höchstens einen Punkt; Sättigung oder Revisionsobergrenze erzeugen keinen neuen Zustand. */
	public KnowledgeData addOne(KnowledgeSeries series) {
		return addCompletedRead(series, false);
	}

	/**
	 * Addiert +1 oder, mit gesetztem Flag, +2 Punkte, begrenzt auf {@link #MAX_POINTS}.
	 */
	KnowledgeData addCompletedRead(KnowledgeSeries series, boolean completedText) {
		int current = points(series);
		// Returning this unchanged when the series is full or the revision cannot grow means the
		// revision counts only real changes and callers can compare by reference.
		if (current >= MAX_POINTS || revision == Long.MAX_VALUE) {
			return this;
		}
		LinkedHashMap<String, Integer> next = new LinkedHashMap<>(points);
		// Example: 99 points with completedText adds 2 but is capped at 100. The new instance
		// passes through the constructor again with revision + 1.
		next.put(series.id(), Math.min(MAX_POINTS, current + (completedText ? 2 : 1)));
		return new KnowledgeData(CURRENT_SCHEMA, next, this.revision + 1L);
	}

	/**
	 * Unlike points, the snapshot contains every series, with 0 for those without an entry.
	 */
	public Map<KnowledgeSeries, Integer> snapshot() {
		EnumMap<KnowledgeSeries, Integer> result = new EnumMap<>(KnowledgeSeries.class);
		for (KnowledgeSeries series : KnowledgeSeries.values()) {
			result.put(series, points(series));
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Trims, lowercases with the root locale and drops everything up to the first colon, so
	 * "dtc:Werkbank" and "werkbank" reach the same lookup.
	 */
	private static String normalizeLegacyKey(String key) {
		if (key == null) {
			return "";
		}
		String lower = key.trim().toLowerCase(Locale.ROOT);
		int namespace = lower.indexOf(':');
		return namespace < 0 ? lower : lower.substring(namespace + 1);
	}
}
