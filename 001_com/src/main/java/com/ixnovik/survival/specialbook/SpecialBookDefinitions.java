/*
 * Builds a fixed catalog of special books when the class is first initialized. Each series has
 * seven numbered volumes, and each volume carries one effect specification; each series also has
 * one completion effect. The private add methods fill a map keyed by series and volume number, and
 * addCompletions fills a map keyed by series. The static initializer then walks every series in
 * enum order, pairs volumes 1 to 7 and the completion with their specs, and records which volume
 * or completion grants each effect kind. Every consistency check throws during initialization, so
 * a broken catalog makes the class unusable at first touch instead of failing later at lookup
 * time; the public methods only read the five final maps.
 */
package com.ixnovik.survival.specialbook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Non-instantiable holder of static lookups. All state lives in the five maps below and is fixed
 * once the static initializer completes, so lookups need no synchronization beyond normal class
 * initialization.
 */
public final class SpecialBookDefinitions {
    /**
     * Volume definitions keyed by series and volume number. Map.copyOf makes this map unmodifiable
     * with unspecified iteration order, which is why all() sorts explicitly instead of relying on
     * the order in which the builder was filled.
     */
    private static final Map<SpecialBookId, SpecialBookDefinition> BY_ID;
    /**
     * For each series, its seven volume definitions in volume order 1 to 7, because List.copyOf
     * keeps the order of the builder list it copies.
     */
    private static final Map<SpecialBookSeries, List<SpecialBookDefinition>> BY_SERIES;
    /**
     * Exactly one completion definition per series constant, so completion() finds an entry for
     * every non-null series.
     */
    private static final Map<SpecialBookSeries, SpecialBookCompletionDefinition> COMPLETIONS;
    /**
     * Reverse index from an effect kind to the single volume or completion that grants it. Each
     * kind appears at most once; the initializer throws on the second registration of any kind.
     */
    private static final Map<SpecialBookEffectKind, SpecialBookEffectSource> SOURCES_BY_KIND;
    /**
     * Effect kind to its specification. It is filled in lockstep with SOURCES_BY_KIND, so both
     * maps have the same 144 keys and source() and effect() succeed or fail for exactly the same
     * kinds.
     */
    private static final Map<SpecialBookEffectKind, SpecialBookEffectSpec> EFFECTS_BY_KIND;

    static {
        // volumeEffects already rejects a repeated id and any total other than 126 before any
        // definition objects exist. completionEffects only collects entries; its count and
        // coverage are checked later in this block.
        Map<SpecialBookId, SpecialBookEffectSpec> volumes = volumeEffects();
        Map<SpecialBookSeries, SpecialBookEffectSpec> completions = completionEffects();
        // Temporary mutable builders. The insertion order kept by this LinkedHashMap lasts only
        // until Map.copyOf replaces it at the end of the block.
        LinkedHashMap<SpecialBookId, SpecialBookDefinition> byId = new LinkedHashMap<>();
        // EnumMap builders are keyed by enum ordinal and reject null keys. None of them escapes
        // the block; each is copied into an unmodifiable map once every check has passed.
        EnumMap<SpecialBookSeries, List<SpecialBookDefinition>> bySeries =
                new EnumMap<>(SpecialBookSeries.class);
        EnumMap<SpecialBookSeries, SpecialBookCompletionDefinition> completionDefinitions =
                new EnumMap<>(SpecialBookSeries.class);
        EnumMap<SpecialBookEffectKind, SpecialBookEffectSource> sources =
                new EnumMap<>(SpecialBookEffectKind.class);
        EnumMap<SpecialBookEffectKind, SpecialBookEffectSpec> effects =
                new EnumMap<>(SpecialBookEffectKind.class);
        // Iterating SpecialBookSeries.values() requires every enum constant to have seven volume
        // specs and a completion spec. A new constant without catalog entries fails the
        // requireNonNull lookups below on the first missing volume.
        for (SpecialBookSeries series : SpecialBookSeries.values()) {
            ArrayList<SpecialBookDefinition> definitions = new ArrayList<>();
            // Volume numbers are fixed at 1 to 7. An entry registered under any other number is
            // never read here; with all 126 required entries present, such an extra entry pushes
            // volumeEffects above 126 and fails there first.
            for (int volume = 1; volume <= 7; volume++) {
                SpecialBookId id = new SpecialBookId(series, volume);
                // A series and volume pair with no spec throws NullPointerException with a message
                // naming id.stableId(). The supplier builds that message only when the lookup
                // fails.
                SpecialBookEffectSpec effect = Objects.requireNonNull(volumes.get(id),
                        () -> "missing effect definition for " + id.stableId());
                // Every catalog volume gets Optional.of(effect), so no volume produced here has an
                // empty effect, even though the definition type allows one.
                SpecialBookDefinition definition = new SpecialBookDefinition(id, Optional.of(effect));
                byId.put(id, definition);
                definitions.add(definition);
                // Map.put returns the previous source for the kind, so a non-null result means two
                // entries share an effect kind. For example, reusing FIST_COMBAT_DURABILITY on a
                // second volume would throw here with that kind in the message.
                if (sources.put(effect.kind(), SpecialBookEffectSource.volume(id)) != null) {
                    throw new IllegalStateException("duplicate runtime identity " + effect.kind());
                }
                // Written only after the duplicate check has passed, so this map never silently
                // overwrites a spec. Its key set stays identical to the key set of sources.
                effects.put(effect.kind(), effect);
            }
            // Snapshot of this series' seven definitions in volume order. A fresh ArrayList is
            // created per series, so the lists of different series never share elements.
            bySeries.put(series, List.copyOf(definitions));
            // The completion is looked up after the series' volumes are registered. A series with
            // all seven volumes but no completion spec throws NullPointerException with a message
            // naming series.id().
            SpecialBookEffectSpec effect = Objects.requireNonNull(completions.get(series),
                    () -> "missing completion definition for " + series.id());
            // As with volumes, the completion definition always carries Optional.of(effect), never
            // an empty effect.
            completionDefinitions.put(series, new SpecialBookCompletionDefinition(series, Optional.of(effect)));
            // The same duplicate rule covers completions against every volume and every earlier
            // completion. For example, a completion reusing MINING_LUCKY_VEIN, which volume 1 of
            // TIEFE_SOHLE already owns, would throw here.
            if (sources.put(effect.kind(), SpecialBookEffectSource.completion(series)) != null) {
                throw new IllegalStateException("duplicate runtime identity " + effect.kind());
            }
            // Same lockstep write as for volumes, reached only after the completion's kind has
            // been accepted as new.
            effects.put(effect.kind(), effect);
        }

        // The loop adds exactly seven ids per series, so byId.size() equals 126 only with 18
        // series. The completions check ties the completion count to that same 18, one per series.
        if (byId.size() != 126 || completions.size() != 18) {
            throw new IllegalStateException("DTC special-book catalog must contain 126 volumes and 18 completions");
        }
        // Counts distinct kinds across the 126 volume specs and the 18 completion specs. 126 plus
        // 18 is 144, so the count reaches 144 only when both maps are full and no two specs share
        // a kind.
        long uniqueIdentities = Stream.concat(volumes.values().stream(), completions.values().stream())
                .map(SpecialBookEffectSpec::kind)
                .distinct()
                .count();
        if (uniqueIdentities != 144L) {
            throw new IllegalStateException("each specialist-book effect requires one unique runtime identity");
        }
        // Map.copyOf produces unmodifiable maps that reject null keys and values. The static
        // finals are assigned only after every check has passed; a throw anywhere above surfaces
        // as ExceptionInInitializerError on first use, and later uses of the class fail as well,
        // so no half-built catalog is ever published.
        BY_ID = Map.copyOf(byId);
        BY_SERIES = Map.copyOf(bySeries);
        COMPLETIONS = Map.copyOf(completionDefinitions);
        SOURCES_BY_KIND = Map.copyOf(sources);
        EFFECTS_BY_KIND = Map.copyOf(effects);
    }

    /**
     * Private constructor prevents instances; all access goes through the static methods.
     */
    private SpecialBookDefinitions() {
    }

    /**
     * Returns empty for an id that is not in the catalog instead of throwing. For example, an id
     * for volume 3 of LETZTE_RUNDE yields the definition whose effect kind is
     * FIST_SECOND_HIT_DAMAGE.
     */
    public static Optional<SpecialBookDefinition> byId(SpecialBookId id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    /**
     * Returns the stored unmodifiable list, always seven definitions in volume order for any
     * series constant, because the initializer registers every constant. The empty-list default
     * applies only to a key that has no entry.
     */
    public static List<SpecialBookDefinition> series(SpecialBookSeries series) {
        return BY_SERIES.getOrDefault(series, List.of());
    }

    /**
     * Sorted on every call because BY_ID has no defined iteration order. The order follows
     * SpecialBookId's natural ordering, and Stream.toList returns an unmodifiable list. Each call
     * builds a new 126-element list, so callers that need it repeatedly can hold on to the result.
     */
    public static List<SpecialBookDefinition> all() {
        return BY_ID.values().stream().sorted(Comparator.comparing(SpecialBookDefinition::id)).toList();
    }

    /**
     * A null series throws NullPointerException with the message "series". Every non-null series
     * has an entry, so the result is never null.
     */
    public static SpecialBookCompletionDefinition completion(SpecialBookSeries series) {
        return COMPLETIONS.get(Objects.requireNonNull(series, "series"));
    }

    /**
     * Throws NullPointerException for a null kind, and also for a kind that no catalog volume or
     * completion grants, with a message naming the kind. For example, FIST_SECOND_HIT_DAMAGE
     * returns SpecialBookEffectSource.volume for volume 3 of LETZTE_RUNDE, and NIGHT_KNIFE_AMBUSH
     * returns SpecialBookEffectSource.completion for NACHTPFAD.
     */
    public static SpecialBookEffectSource source(SpecialBookEffectKind kind) {
        return Objects.requireNonNull(SOURCES_BY_KIND.get(Objects.requireNonNull(kind, "kind")),
                () -> "effect kind has no catalog source: " + kind);
    }

    /**
     * Same null and missing-kind rules as source(), applied to the spec map. For example,
     * FIST_SECOND_HIT_DAMAGE returns the spec built in addFist from five parameter values.
     */
    public static SpecialBookEffectSpec effect(SpecialBookEffectKind kind) {
        return Objects.requireNonNull(EFFECTS_BY_KIND.get(Objects.requireNonNull(kind, "kind")),
                () -> "effect kind has no catalog specification: " + kind);
    }

    /**
     * Walks SpecialBookEffectKind constants in declaration order, not catalog order, and produces
     * one list element per constant. Map.get yields null for a constant with no catalog entry, and
     * Stream.toList keeps null elements, so the list length equals the enum size rather than the
     * catalog size.
     */
    public static List<SpecialBookEffectSpec> allEffects() {
        return Arrays.stream(SpecialBookEffectKind.values()).map(EFFECTS_BY_KIND::get).toList();
    }

    /**
     * Collects the spec of every volume from the series-specific add methods into one map keyed by
     * id, and rejects the result unless it holds exactly 126 entries.
     */
    private static Map<SpecialBookId, SpecialBookEffectSpec> volumeEffects() {
        LinkedHashMap<SpecialBookId, SpecialBookEffectSpec> effects = new LinkedHashMap<>();
        // The call order only decides which error surfaces first when two methods register the
        // same id. The result is copied into an unordered map, so the order has no other effect.
        addFist(effects);
        addClub(effects);
        addHeavy(effects);
        addPolearm(effects);
        addBow(effects);
        addPistol(effects);
        addSniper(effects);
        addShotgun(effects);
        addAutomatic(effects);
        addThemed(effects);
        addFieldSeries(effects);
        // put already throws on a repeated id, so a size other than 126 here means an expected
        // entry is missing or an entry was registered beyond the expected ids.
        if (effects.size() != 126) {
            throw new IllegalStateException("duplicate or missing specialist volume effect");
        }
        // Unmodifiable copy. The static initializer reads it only by key, so losing the
        // LinkedHashMap order does not matter.
        return Map.copyOf(effects);
    }

    /**
     * Collects one completion spec per series. Unlike the volume path there is no duplicate check
     * here: a repeated series replaces its earlier spec without an error, and a series left out is
     * reported by the initializer's requireNonNull lookup.
     */
    private static Map<SpecialBookSeries, SpecialBookEffectSpec> completionEffects() {
        EnumMap<SpecialBookSeries, SpecialBookEffectSpec> completions =
                new EnumMap<>(SpecialBookSeries.class);
        addCompletions(completions);
        // Copied to an unmodifiable map, which rejects a null spec if one were ever stored.
        return Map.copyOf(completions);
    }

    /**
     * Registers the seven LETZTE_RUNDE volumes. Each put passes the series, a volume number, an
     * effect kind unique across the whole catalog and the parameter values that kind's spec is
     * built from.
     */
    private static void addFist(Map<SpecialBookId, SpecialBookEffectSpec> out) {
        SpecialBookSeries series = SpecialBookSeries.LETZTE_RUNDE;
        put(out, series, 1, SpecialBookEffectKind.FIST_GROUNDED_KNOCKBACK_RESISTANCE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KNOCKBACK_REDUCTION, 0.20));
        put(out, series, 2, SpecialBookEffectKind.FIST_NORMAL_ATTACK_STAMINA,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.STAMINA_COST_REDUCTION, 0.08));
        // A bonus can be combined with condition parameters: here DAMAGE_BONUS 0.10 sits beside
        // SEQUENCE_HITS 2, WINDOW_TICKS 40, COOLDOWN_TICKS 120 and CHARGE_FRACTION 0.90. All of
        // them are passed unchanged to SpecialBookEffectSpec.of.
        put(out, series, 3, SpecialBookEffectKind.FIST_SECOND_HIT_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SEQUENCE_HITS, 2),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 40),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 120),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CHARGE_FRACTION, 0.90));
        put(out, series, 4, SpecialBookEffectKind.FIST_POWER_ATTACK_KNOCKBACK,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KNOCKBACK_BONUS, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 160));
        put(out, series, 5, SpecialBookEffectKind.FIST_HURT_ESCAPE_SPEED,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MOVEMENT_BONUS, 0.08),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 40),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 200));
        put(out, series, 6, SpecialBookEffectKind.FIST_COMBAT_DURABILITY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURABILITY_REDUCTION, 0.15));
        // This closing put completes seven for the series; leaving out any volume from 1 to 7
        // fails the 126 count in volumeEffects before the initializer's lookups run.
        put(out, series, 7, SpecialBookEffectKind.FIST_RESTED_STAMINA_REGEN,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.REGEN_BONUS, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 60));
    }

    /**
     * Registers the seven STOCK_UND_HALTUNG volumes under their own effect kinds.
     */
    private static void addClub(Map<SpecialBookId, SpecialBookEffectSpec> out) {
        SpecialBookSeries series = SpecialBookSeries.STOCK_UND_HALTUNG;
        put(out, series, 1, SpecialBookEffectKind.CLUB_CLOSE_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.06),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 1.6),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CHARGE_FRACTION, 0.90));
        put(out, series, 2, SpecialBookEffectKind.CLUB_GROUNDED_TARGET_KNOCKBACK,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KNOCKBACK_BONUS, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 80));
        put(out, series, 3, SpecialBookEffectKind.CLUB_COUNTER_DAMAGE_REDUCTION,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_REDUCTION, 0.05),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 14),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 160));
        // ARMOR_POINTS is 0.0 here, while HEAVY_ARMORED_TARGET_DAMAGE in addHeavy gives it 8. The
        // same parameter can hold different values under different kinds, and this class only
        // stores the numbers without ever computing with them.
        put(out, series, 4, SpecialBookEffectKind.CLUB_UNARMORED_TARGET_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.08),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.ARMOR_POINTS, 0.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CHARGE_FRACTION, 0.90));
        put(out, series, 5, SpecialBookEffectKind.CLUB_COMBAT_DURABILITY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURABILITY_REDUCTION, 0.10));
        // This kind lists both WINDOW_TICKS 120 and DURATION_TICKS 40 as separate parameters, so a
        // spec may carry several tick values side by side, each under its own parameter.
        put(out, series, 6, SpecialBookEffectKind.CLUB_THIRD_ATTACK_STAMINA,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.STAMINA_COST_REDUCTION, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SEQUENCE_HITS, 2),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 120),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 40));
        put(out, series, 7, SpecialBookEffectKind.CLUB_HIT_RETREAT_SPEED,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MOVEMENT_BONUS, 0.05),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 120));
    }

    /**
     * Registers the seven WUCHT_MIT_MASS volumes, each with one to three parameter values.
     */
    private static void addHeavy(Map<SpecialBookId, SpecialBookEffectSpec> out) {
        SpecialBookSeries series = SpecialBookSeries.WUCHT_MIT_MASS;
        put(out, series, 1, SpecialBookEffectKind.HEAVY_ARMORED_TARGET_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.08),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.ARMOR_POINTS, 8),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CHARGE_FRACTION, 0.90));
        put(out, series, 2, SpecialBookEffectKind.HEAVY_GROUNDED_TARGET_KNOCKBACK,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KNOCKBACK_BONUS, 0.12),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 100));
        put(out, series, 3, SpecialBookEffectKind.HEAVY_RESTED_ATTACK_STAMINA,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.STAMINA_COST_REDUCTION, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 50));
        put(out, series, 4, SpecialBookEffectKind.HEAVY_COMBAT_DURABILITY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURABILITY_REDUCTION, 0.12));
        // HEALTH_FRACTION 0.90 appears again in BOW_HIGH_HEALTH_TARGET_DAMAGE. Repeated parameter
        // values across kinds are allowed; only the effect kind must be unique.
        put(out, series, 5, SpecialBookEffectKind.HEAVY_HIGH_HEALTH_TARGET_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.06),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HEALTH_FRACTION, 0.90));
        put(out, series, 6, SpecialBookEffectKind.HEAVY_KILL_STAMINA_REGEN,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.REGEN_BONUS, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 60),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 160));
        put(out, series, 7, SpecialBookEffectKind.HEAVY_GROUNDED_KNOCKBACK_RESISTANCE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KNOCKBACK_REDUCTION, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 15));
    }

    /**
     * Registers the seven AUF_ABSTAND volumes. Volume 1 and this series' completion both use
     * RANGE_FRACTION 0.25, each under its own effect kind.
     */
    private static void addPolearm(Map<SpecialBookId, SpecialBookEffectSpec> out) {
        SpecialBookSeries series = SpecialBookSeries.AUF_ABSTAND;
        put(out, series, 1, SpecialBookEffectKind.POLEARM_OUTER_REACH_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.08),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RANGE_FRACTION, 0.25),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CHARGE_FRACTION, 0.90));
        put(out, series, 2, SpecialBookEffectKind.POLEARM_CHARGING_TARGET_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.06),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SPEED_BLOCKS_PER_SECOND, 2.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CHARGE_FRACTION, 0.90));
        put(out, series, 3, SpecialBookEffectKind.POLEARM_RETREAT_KNOCKBACK,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KNOCKBACK_BONUS, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SPEED_BLOCKS_PER_SECOND, 1.2),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 80));
        put(out, series, 4, SpecialBookEffectKind.POLEARM_DISTRACTED_TARGET_STAMINA,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.STAMINA_COST_REDUCTION, 0.10));
        put(out, series, 5, SpecialBookEffectKind.POLEARM_COMBAT_DURABILITY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURABILITY_REDUCTION, 0.10));
        // MIN_ENEMIES 2 and DISTANCE_BLOCKS 2.5 are stored as plain parameter values beside the
        // KNOCKBACK_REDUCTION value; no constraint between them is checked here.
        put(out, series, 6, SpecialBookEffectKind.POLEARM_CROWD_KNOCKBACK_RESISTANCE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KNOCKBACK_REDUCTION, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MIN_ENEMIES, 2),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 2.5));
        put(out, series, 7, SpecialBookEffectKind.POLEARM_AIRBORNE_STAMINA_REFUND,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.STAMINA_REFUND_FRACTION, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MAX_STAMINA_FRACTION, 0.02),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 120));
    }

    /**
     * Registers the seven BOGENMASS volumes. Volume 7 carries the most values in the series, five,
     * all passed through SpecialBookEffectSpec.of unchanged.
     */
    private static void addBow(Map<SpecialBookId, SpecialBookEffectSpec> out) {
        SpecialBookSeries series = SpecialBookSeries.BOGENMASS;
        put(out, series, 1, SpecialBookEffectKind.BOW_STATIONARY_PREPARATION_STAMINA,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.STAMINA_COST_REDUCTION, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 20));
        put(out, series, 2, SpecialBookEffectKind.BOW_LONG_RANGE_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.08),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 16.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CHARGE_FRACTION, 0.90));
        put(out, series, 3, SpecialBookEffectKind.BOW_HIGH_HEALTH_TARGET_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.06),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HEALTH_FRACTION, 0.90),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CHARGE_FRACTION, 0.90));
        put(out, series, 4, SpecialBookEffectKind.BOW_SHOT_DURABILITY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURABILITY_REDUCTION, 0.10));
        put(out, series, 5, SpecialBookEffectKind.BOW_HURT_PREPARATION_DAMAGE_REDUCTION,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_REDUCTION, 0.05),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 80),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 160));
        put(out, series, 6, SpecialBookEffectKind.BOW_PREPARATION_MOVE_SPEED,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MOVEMENT_BONUS, 0.05));
        put(out, series, 7, SpecialBookEffectKind.BOW_THIRD_PREPARATION_DURATION,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_REDUCTION, 0.05),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SEQUENCE_HITS, 2),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 160),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 80),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 200));
    }

    /**
     * Registers the seven FAUSTFEUER volumes. Volumes 1 and 7 both use HANDLING_REDUCTION 0.20 but
     * stay separate because their kinds differ.
     */
    private static void addPistol(Map<SpecialBookId, SpecialBookEffectSpec> out) {
        SpecialBookSeries series = SpecialBookSeries.FAUSTFEUER;
        put(out, series, 1, SpecialBookEffectKind.PISTOL_DRAW_FROM_NON_WEAPON,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HANDLING_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 60),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 200));
        put(out, series, 2, SpecialBookEffectKind.PISTOL_BACKWARD_AIM_SPREAD,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SPREAD_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 40),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 160));
        put(out, series, 3, SpecialBookEffectKind.PISTOL_CROUCHED_RELOAD,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RELOAD_REDUCTION, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 20));
        put(out, series, 4, SpecialBookEffectKind.PISTOL_BASH_KNOCKBACK,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KNOCKBACK_BONUS, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 160));
        // DISTANCE_BLOCKS 6.0 here matches the value in this series' completion spec; the two are
        // independent values, so changing one does not change the other.
        put(out, series, 5, SpecialBookEffectKind.PISTOL_BACKWARD_CLOSE_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 6.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 200));
        put(out, series, 6, SpecialBookEffectKind.PISTOL_AIM_FLINCH,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.AIM_FLINCH_REDUCTION, 0.20));
        put(out, series, 7, SpecialBookEffectKind.PISTOL_EMPTY_HOLSTER,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HANDLING_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 60),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 240));
    }

    /**
     * Registers the seven FERNWIRKUNG volumes. Volume 1 is the only entry of this series without a
     * reduction or bonus parameter, holding just DISTANCE_BLOCKS 128.0 and ROUNDING_BLOCKS 5.0.
     */
    private static void addSniper(Map<SpecialBookId, SpecialBookEffectSpec> out) {
        SpecialBookSeries series = SpecialBookSeries.FERNWIRKUNG;
        put(out, series, 1, SpecialBookEffectKind.SNIPER_DISTANCE_DISPLAY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 128.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.ROUNDING_BLOCKS, 5.0));
        put(out, series, 2, SpecialBookEffectKind.SNIPER_STATIONARY_CROUCH_SPREAD,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SPREAD_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 30));
        put(out, series, 3, SpecialBookEffectKind.SNIPER_LONG_HIT_RECOIL_RECOVERY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RECOIL_RECOVERY_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 24.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 80),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 200));
        put(out, series, 4, SpecialBookEffectKind.SNIPER_RESTED_RELOAD,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RELOAD_REDUCTION, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 120));
        // Four values under one kind; the DISTANCE_BLOCKS 24.0 repeats the value used by volume 3
        // and by this series' completion.
        put(out, series, 5, SpecialBookEffectKind.SNIPER_PREPARED_DISTANCE_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 24.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 30),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 240));
        put(out, series, 6, SpecialBookEffectKind.SNIPER_CROUCHED_AIM_FLINCH,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.AIM_FLINCH_REDUCTION, 0.20));
        put(out, series, 7, SpecialBookEffectKind.SNIPER_CLOSE_DAMAGE_HOLSTER,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HANDLING_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 4.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 40),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 240));
    }

    /**
     * Registers the seven HAUS_FUER_HAUS volumes. Three of them use DISTANCE_BLOCKS 4.0, each as
     * its own value inside its own spec.
     */
    private static void addShotgun(Map<SpecialBookId, SpecialBookEffectSpec> out) {
        SpecialBookSeries series = SpecialBookSeries.HAUS_FUER_HAUS;
        put(out, series, 1, SpecialBookEffectKind.SHOTGUN_STATIONARY_AIM_SPREAD,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SPREAD_REDUCTION, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 15));
        // The only use of ALTERNATE_REDUCTION in the catalog, stored beside RELOAD_REDUCTION 0.20
        // in the same spec.
        put(out, series, 2, SpecialBookEffectKind.SHOTGUN_EMPTY_FIRST_RELOAD,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RELOAD_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.ALTERNATE_REDUCTION, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 240));
        put(out, series, 3, SpecialBookEffectKind.SHOTGUN_FIRST_AFTER_PAUSE_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 4.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 60),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 240));
        put(out, series, 4, SpecialBookEffectKind.SHOTGUN_CLOSE_KNOCKBACK,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KNOCKBACK_BONUS, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 4.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 200));
        put(out, series, 5, SpecialBookEffectKind.SHOTGUN_STATIONARY_RECOIL_RECOVERY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RECOIL_RECOVERY_REDUCTION, 0.20));
        put(out, series, 6, SpecialBookEffectKind.SHOTGUN_EMPTY_HOLSTER,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HANDLING_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 200));
        put(out, series, 7, SpecialBookEffectKind.SHOTGUN_CROUCHED_KNOCKBACK_RESISTANCE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KNOCKBACK_REDUCTION, 0.20));
    }

    /**
     * Registers the seven FEUERDISZIPLIN volumes. BURST_MAX_SHOTS is 3.0 here, whereas this
     * series' completion uses BURST_MIN_SHOTS 3 and BURST_MAX_SHOTS 5.
     */
    private static void addAutomatic(Map<SpecialBookId, SpecialBookEffectSpec> out) {
        SpecialBookSeries series = SpecialBookSeries.FEUERDISZIPLIN;
        put(out, series, 1, SpecialBookEffectKind.AUTOMATIC_BURST_RECOIL,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RECOIL_REDUCTION, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 16),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.BURST_MAX_SHOTS, 3.0));
        put(out, series, 2, SpecialBookEffectKind.AUTOMATIC_STRAFE_AIM_SPREAD,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SPREAD_REDUCTION, 0.20));
        put(out, series, 3, SpecialBookEffectKind.AUTOMATIC_TACTICAL_RELOAD,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RELOAD_REDUCTION, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.AMMO_FRACTION, 0.25));
        put(out, series, 4, SpecialBookEffectKind.AUTOMATIC_FOURTH_HIT_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SEQUENCE_HITS, 3),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 200));
        // Five values, including SEQUENCE_HITS 8 with WINDOW_TICKS 6; the catalog stores them as
        // given and applies no check that relates one to the other.
        put(out, series, 5, SpecialBookEffectKind.AUTOMATIC_BURST_END_AIM,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HANDLING_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SEQUENCE_HITS, 8),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 6),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 160));
        put(out, series, 6, SpecialBookEffectKind.AUTOMATIC_RECENT_FIRE_AIM_FLINCH,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.AIM_FLINCH_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 10));
        put(out, series, 7, SpecialBookEffectKind.AUTOMATIC_STABILIZED_TURN_SPREAD,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SPREAD_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.ANGLE_DEGREES, 30),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_TICKS, 8),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 160));
    }

    /**
     * Registers two series in one method, NACHTPFAD and ZWISCHEN_HAEUSERN, seven volumes each,
     * contributing 14 of the 126 entries.
     */
    private static void addThemed(Map<SpecialBookId, SpecialBookEffectSpec> out) {
        SpecialBookSeries night = SpecialBookSeries.NACHTPFAD;
        // Four NACHTPFAD volumes use CONDITIONAL_DAMAGE_BONUS, three at 0.10 and volume 7 at 0.50;
        // they remain distinct catalog entries because each has its own kind.
        put(out, night, 1, SpecialBookEffectKind.NIGHT_UNSEEN_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.10));
        put(out, night, 2, SpecialBookEffectKind.NIGHT_CROUCH_NOISE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.NOISE_REDUCTION, 0.05));
        put(out, night, 3, SpecialBookEffectKind.NIGHT_BLADE_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.10));
        put(out, night, 4, SpecialBookEffectKind.NIGHT_CARRY_SLOTS,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CAPACITY_SLOTS, 18));
        put(out, night, 5, SpecialBookEffectKind.NIGHT_BOW_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.10));
        put(out, night, 6, SpecialBookEffectKind.NIGHT_KILL_XP,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KILL_XP_BONUS, 0.05));
        put(out, night, 7, SpecialBookEffectKind.NIGHT_UNAWARE_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.50));

        // The second series writes into the same out map. Its ids differ from the first block's
        // only in the series, so the two blocks never collide on an id.
        SpecialBookSeries city = SpecialBookSeries.ZWISCHEN_HAEUSERN;
        // RECIPE_ACCESS 1.0 also appears in the BRANDWACHE and ZWEITE_ERNTE series. Sharing a
        // parameter and value across kinds is allowed; only the effect kind must be unique.
        put(out, city, 1, SpecialBookEffectKind.CITY_SILENT_SOLES_RECIPE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RECIPE_ACCESS, 1.0));
        put(out, city, 2, SpecialBookEffectKind.CITY_TRADE_BADGE_RECIPE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RECIPE_ACCESS, 1.0));
        put(out, city, 3, SpecialBookEffectKind.CITY_LITTER_STEPS,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.NOISE_REDUCTION, 1.0));
        put(out, city, 4, SpecialBookEffectKind.CITY_CROUCH_JUMP,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CROUCH_JUMP_REDUCTION, 0.5));
        put(out, city, 5, SpecialBookEffectKind.CITY_MINE_DELAY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.TRIGGER_DELAY_TICKS, 40));
        put(out, city, 6, SpecialBookEffectKind.CITY_COMBAT_ARMOR_MOBILITY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.ARMOR_PENALTY_REMOVAL, 1.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 400));
        put(out, city, 7, SpecialBookEffectKind.CITY_INDOOR_COMBAT,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_REDUCTION, 0.05));
    }

    /**
     * Registers seven series, 49 entries. Together with 63 from the nine single-series weapon
     * methods and 14 from addThemed, this gives the 126 that volumeEffects requires.
     */
    private static void addFieldSeries(Map<SpecialBookId, SpecialBookEffectSpec> out) {
        SpecialBookSeries mining = SpecialBookSeries.TIEFE_SOHLE;
        put(out, mining, 1, SpecialBookEffectKind.MINING_LUCKY_VEIN,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.YIELD_CHANCE, 0.10));
        put(out, mining, 2, SpecialBookEffectKind.MINING_HARDENED_TIP,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.BLOCK_DAMAGE_BONUS, 0.15));
        put(out, mining, 3, SpecialBookEffectKind.MINING_SHIFT_BREAK,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.YIELD_CHANCE, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 3600));
        put(out, mining, 4, SpecialBookEffectKind.MINING_STRONG_BREW,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.BLOCK_DAMAGE_BONUS, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 3600));
        put(out, mining, 5, SpecialBookEffectKind.MINING_SHIFT_RHYTHM,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.STAMINA_COST_REDUCTION, 0.10));
        put(out, mining, 6, SpecialBookEffectKind.MINING_ROCKFALL,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HAZARD_DAMAGE_REDUCTION, 0.50));
        put(out, mining, 7, SpecialBookEffectKind.MINING_DRIVE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.BLOCK_DAMAGE_BONUS, 0.10));

        // BRANDWACHE volumes mostly carry a single parameter each, such as HAZARD_DAMAGE_REDUCTION
        // or BLOCK_DAMAGE_BONUS.
        SpecialBookSeries fire = SpecialBookSeries.BRANDWACHE;
        put(out, fire, 1, SpecialBookEffectKind.FIRE_HEAT_SHIELD,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HAZARD_DAMAGE_REDUCTION, 0.25));
        put(out, fire, 2, SpecialBookEffectKind.FIRE_FORCIBLE_ENTRY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.BLOCK_DAMAGE_BONUS, 0.20));
        put(out, fire, 3, SpecialBookEffectKind.FIRE_AXE_TEMPO,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.ATTACK_SPEED_BONUS, 0.05));
        put(out, fire, 4, SpecialBookEffectKind.FIRE_MOLOTOV_RECIPE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RECIPE_ACCESS, 1.0));
        put(out, fire, 5, SpecialBookEffectKind.FIRE_PREVENTION,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HAZARD_DAMAGE_REDUCTION, 0.25));
        put(out, fire, 6, SpecialBookEffectKind.FIRE_FIREBREAK,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.BLOCK_DAMAGE_BONUS, 0.10));
        put(out, fire, 7, SpecialBookEffectKind.FIRE_EMERGENCY_DRIVING,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.VEHICLE_DAMAGE_REDUCTION, 0.25));

        // STILLER_BRUCH uses both LOCKPICK_BREAK_REDUCTION and LOCKPICK_TIME_REDUCTION, under
        // different volumes and kinds.
        SpecialBookSeries heist = SpecialBookSeries.STILLER_BRUCH;
        put(out, heist, 1, SpecialBookEffectKind.HEIST_SAFE_LORE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.BLOCK_DAMAGE_BONUS, 0.10));
        put(out, heist, 2, SpecialBookEffectKind.HEIST_GEM_EYE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOOT_QUANTITY_BONUS, 0.10));
        put(out, heist, 3, SpecialBookEffectKind.HEIST_GOLD_RUSH,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOOT_QUANTITY_BONUS, 0.10));
        put(out, heist, 4, SpecialBookEffectKind.HEIST_STEADY_PICKS,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOCKPICK_BREAK_REDUCTION, 0.18));
        put(out, heist, 5, SpecialBookEffectKind.HEIST_CLEAN_DROP,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HAZARD_DAMAGE_REDUCTION, 0.25));
        put(out, heist, 6, SpecialBookEffectKind.HEIST_QUIET_PACE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SNEAK_SPEED_BONUS, 0.15));
        put(out, heist, 7, SpecialBookEffectKind.HEIST_PATIENCE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOCKPICK_TIME_REDUCTION, 0.12));

        // All seven GLUECKSGRIFF volumes carry LOOT_QUANTITY_BONUS 0.20. They remain separate
        // entries only because each has its own effect kind; giving two of them the same kind
        // would fail initialization.
        SpecialBookSeries loot = SpecialBookSeries.GLUECKSGRIFF;
        put(out, loot, 1, SpecialBookEffectKind.LOOT_MONEY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOOT_QUANTITY_BONUS, 0.20));
        put(out, loot, 2, SpecialBookEffectKind.LOOT_AMMO,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOOT_QUANTITY_BONUS, 0.20));
        put(out, loot, 3, SpecialBookEffectKind.LOOT_CASING_METAL,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOOT_QUANTITY_BONUS, 0.20));
        put(out, loot, 4, SpecialBookEffectKind.LOOT_HEAVY_METAL,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOOT_QUANTITY_BONUS, 0.20));
        put(out, loot, 5, SpecialBookEffectKind.LOOT_PAPERWORK,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOOT_QUANTITY_BONUS, 0.20));
        put(out, loot, 6, SpecialBookEffectKind.LOOT_PROVISIONS,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOOT_QUANTITY_BONUS, 0.20));
        put(out, loot, 7, SpecialBookEffectKind.LOOT_MEDICAL,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOOT_QUANTITY_BONUS, 0.20));

        // SCHWERES_KALIBER volumes 5 and 6 both pair CONDITIONAL_DAMAGE_BONUS with ARMOR_POINTS,
        // at 8.0 and 0.0 respectively.
        SpecialBookSeries magnum = SpecialBookSeries.SCHWERES_KALIBER;
        put(out, magnum, 1, SpecialBookEffectKind.MAGNUM_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.10));
        put(out, magnum, 2, SpecialBookEffectKind.MAGNUM_SPEED_LOADER,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RELOAD_REDUCTION, 0.15));
        put(out, magnum, 3, SpecialBookEffectKind.MAGNUM_LAST_ROUND,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 1.0));
        put(out, magnum, 4, SpecialBookEffectKind.MAGNUM_INTIMIDATION,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.TRADE_BONUS, 0.05));
        put(out, magnum, 5, SpecialBookEffectKind.MAGNUM_ARMOR_PIERCING,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.25),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.ARMOR_POINTS, 8.0));
        put(out, magnum, 6, SpecialBookEffectKind.MAGNUM_HOLLOW_POINT,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.ARMOR_POINTS, 0.0));
        put(out, magnum, 7, SpecialBookEffectKind.MAGNUM_PURSUIT,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MOVEMENT_BONUS, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 100));

        // STROM_UND_STAHL volume 6 is the densest entry of this method, with four values,
        // including SEQUENCE_HITS 3.
        SpecialBookSeries technology = SpecialBookSeries.STROM_UND_STAHL;
        put(out, technology, 1, SpecialBookEffectKind.TECH_DEVICE_DAMAGE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DAMAGE_BONUS, 0.10));
        put(out, technology, 2, SpecialBookEffectKind.TECH_MAINTENANCE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURABILITY_REDUCTION, 0.15));
        put(out, technology, 3, SpecialBookEffectKind.TECH_ARC,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.ARMOR_POINTS, 4.0));
        put(out, technology, 4, SpecialBookEffectKind.TECH_ARC_OVER,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.25),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 2.5),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 20));
        put(out, technology, 5, SpecialBookEffectKind.TECH_REPULSOR,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.KNOCKBACK_BONUS, 0.20));
        put(out, technology, 6, SpecialBookEffectKind.TECH_CHARGED_STRIKE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.30),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SEQUENCE_HITS, 3),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 60),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 20));
        put(out, technology, 7, SpecialBookEffectKind.TECH_HYDRAULICS,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.ATTACK_SPEED_BONUS, 0.05));

        // ZWEITE_ERNTE is the last series registered here. Six of its volumes use YIELD_CHANCE at
        // differing values, and volume 6 uses RECIPE_ACCESS.
        SpecialBookSeries waste = SpecialBookSeries.ZWEITE_ERNTE;
        put(out, waste, 1, SpecialBookEffectKind.WASTE_HONEY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.YIELD_CHANCE, 0.05));
        put(out, waste, 2, SpecialBookEffectKind.WASTE_GRAVES,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.YIELD_CHANCE, 0.25));
        put(out, waste, 3, SpecialBookEffectKind.WASTE_ACID,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.YIELD_CHANCE, 0.15));
        put(out, waste, 4, SpecialBookEffectKind.WASTE_BOTTLES,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.YIELD_CHANCE, 0.25));
        put(out, waste, 5, SpecialBookEffectKind.WASTE_HINGES,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.YIELD_CHANCE, 0.25));
        put(out, waste, 6, SpecialBookEffectKind.WASTE_CLOTH_RECIPE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RECIPE_ACCESS, 1.0));
        put(out, waste, 7, SpecialBookEffectKind.WASTE_PLUMBING,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.YIELD_CHANCE, 0.25));
    }

    /**
     * Adds one completion spec for each of the 18 series with EnumMap.put, which overwrites a
     * repeated key without complaint. The order of the calls has no effect, because the EnumMap
     * orders entries by enum ordinal.
     */
    private static void addCompletions(Map<SpecialBookSeries, SpecialBookEffectSpec> out) {
        // Completion kinds come from the same SpecialBookEffectKind enum as volume kinds and must
        // not repeat any of them; the initializer throws on such a repeat.
        out.put(SpecialBookSeries.NACHTPFAD, spec(SpecialBookEffectKind.NIGHT_KNIFE_AMBUSH,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 2.0)));
        out.put(SpecialBookSeries.ZWISCHEN_HAEUSERN, spec(SpecialBookEffectKind.CITY_SUPPRESSOR_AIM,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SUPPRESSOR_ADS_RELIEF, 1.0)));
        // Six values under one kind, with SEQUENCE_HITS 3 where FIST_SECOND_HIT_DAMAGE in addFist
        // uses 2; each spec keeps its own copy of the parameter.
        out.put(SpecialBookSeries.LETZTE_RUNDE, spec(SpecialBookEffectKind.FIST_THREE_HIT_STAMINA_REFUND,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.STAMINA_REFUND_FRACTION, 0.25),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MAX_STAMINA_FRACTION, 0.08),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SEQUENCE_HITS, 3),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 100),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 200),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CHARGE_FRACTION, 0.90)));
        out.put(SpecialBookSeries.STOCK_UND_HALTUNG, spec(SpecialBookEffectKind.CLUB_THREE_HIT_STAMINA_REFUND,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.STAMINA_REFUND_FRACTION, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MAX_STAMINA_FRACTION, 0.04),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SEQUENCE_HITS, 3),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 120),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 240)));
        out.put(SpecialBookSeries.WUCHT_MIT_MASS, spec(SpecialBookEffectKind.HEAVY_FOLLOWUP_PREPARATION,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.PREPARATION_REDUCTION, 0.05),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 80),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 200)));
        out.put(SpecialBookSeries.AUF_ABSTAND, spec(SpecialBookEffectKind.POLEARM_OUTER_REACH_ESCAPE_SPEED,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MOVEMENT_BONUS, 0.08),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RANGE_FRACTION, 0.25),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 30),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 160)));
        out.put(SpecialBookSeries.BOGENMASS, spec(SpecialBookEffectKind.BOW_TWO_HIT_STAMINA_REFUND,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.STAMINA_REFUND_FRACTION, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MAX_STAMINA_FRACTION, 0.04),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.SEQUENCE_HITS, 2),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 160),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 240)));
        out.put(SpecialBookSeries.FAUSTFEUER, spec(SpecialBookEffectKind.PISTOL_CLOSE_BASH_STAMINA_REFUND,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.STAMINA_REFUND_FRACTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MAX_STAMINA_FRACTION, 0.03),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 6.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 60),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 240)));
        out.put(SpecialBookSeries.FERNWIRKUNG, spec(SpecialBookEffectKind.SNIPER_FOLLOWUP_PREPARATION,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.HANDLING_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 24.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 100),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 240)));
        out.put(SpecialBookSeries.HAUS_FUER_HAUS, spec(SpecialBookEffectKind.SHOTGUN_CLOSE_RELOAD,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RELOAD_REDUCTION, 0.15),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 4.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.WINDOW_TICKS, 60),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 240)));
        // BURST_MIN_SHOTS and BURST_MAX_SHOTS are both stored here, 3 and 5; this class does not
        // check that the minimum stays at or below the maximum.
        out.put(SpecialBookSeries.FEUERDISZIPLIN, spec(SpecialBookEffectKind.AUTOMATIC_BURST_RECOVERY,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.RECOIL_RECOVERY_REDUCTION, 0.20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.BURST_MIN_SHOTS, 3),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.BURST_MAX_SHOTS, 5),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 20),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 160)));
        out.put(SpecialBookSeries.TIEFE_SOHLE, spec(SpecialBookEffectKind.MINING_ORE_SENSE,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.YIELD_CHANCE, 0.20)));
        out.put(SpecialBookSeries.BRANDWACHE, spec(SpecialBookEffectKind.FIRE_RESCUE_DASH,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.MOVEMENT_BONUS, 0.10),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DURATION_TICKS, 60),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 200)));
        out.put(SpecialBookSeries.STILLER_BRUCH, spec(SpecialBookEffectKind.HEIST_MASTER_HAND,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOCKPICK_TIME_REDUCTION, 0.13)));
        out.put(SpecialBookSeries.GLUECKSGRIFF, spec(SpecialBookEffectKind.LOOT_EVERYTHING,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.LOOT_QUANTITY_BONUS, 0.10)));
        out.put(SpecialBookSeries.SCHWERES_KALIBER, spec(SpecialBookEffectKind.MAGNUM_HEADSHOT,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.25)));
        out.put(SpecialBookSeries.STROM_UND_STAHL, spec(SpecialBookEffectKind.TECH_SHORT_CIRCUIT,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 0.50),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS, 3.0),
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.COOLDOWN_TICKS, 60)));
        // Last completion; with this entry the map reaches the 18 that the static initializer
        // requires.
        out.put(SpecialBookSeries.ZWEITE_ERNTE, spec(SpecialBookEffectKind.WASTE_SCRAPPER,
                SpecialBookEffectSpec.value(SpecialBookEffectParameter.YIELD_CHANCE, 0.10)));
    }

    /**
     * Varargs overload used by every add method. It builds the spec from the kind and values first
     * and then registers it under the series and volume.
     */
    private static void put(
            Map<SpecialBookId, SpecialBookEffectSpec> out,
            SpecialBookSeries series,
            int volume,
            SpecialBookEffectKind kind,
            SpecialBookEffectSpec.Value... values
    ) {
        put(out, series, volume, spec(kind, values));
    }

    /**
     * Registers a finished spec under an id built from the series and volume number.
     */
    private static void put(
            Map<SpecialBookId, SpecialBookEffectSpec> out,
            SpecialBookSeries series,
            int volume,
            SpecialBookEffectSpec effect
    ) {
        // Id construction is delegated to SpecialBookId; whatever checks it applies to the volume
        // number run before the map is touched.
        SpecialBookId id = new SpecialBookId(series, volume);
        // A non-null return means the id was already registered, for example a second call with
        // LETZTE_RUNDE and 3. Map.put has already replaced the earlier spec by then, but the
        // exception aborts initialization, so that builder map is never published.
        if (out.put(id, effect) != null) {
            throw new IllegalStateException("duplicate " + id.stableId());
        }
    }

    /**
     * Single point where a kind and its values become a SpecialBookEffectSpec. The volume and
     * completion paths both go through it, so any change here applies to all 144 entries.
     */
    private static SpecialBookEffectSpec spec(
            SpecialBookEffectKind kind,
            SpecialBookEffectSpec.Value... values
    ) {
        return SpecialBookEffectSpec.of(kind, values);
    }
}
