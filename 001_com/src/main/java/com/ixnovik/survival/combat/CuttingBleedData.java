/*
 * An immutable, persisted record of bleeding that one actor owns on one target. It carries the
 * owner's progression observation and is stored as a CompoundTag through CODEC. The compact
 * constructor rejects any inconsistent combination. The transition methods return new records,
 * which therefore pass that validation again.
 */
package com.ixnovik.survival.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.EnumMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

record CuttingBleedData(
        UUID target,
        UUID actor,
        String dimension,
        long created,
        long expires,
        long last,
        int duration,
        int stacks,
        int credit,
        long effectTick,
        boolean retired,
        CombatRecoveryRules.Observation owner,
        boolean spear,
        boolean rifle) {
    /**
     * Any runtime failure in decode, including the constructor's validation, becomes a DataResult
     * error instead of an exception.
     */
    static final Codec<CuttingBleedData> CODEC = CompoundTag.CODEC.comapFlatMap(tag -> {
        try {
            return DataResult.success(decode(tag));
        } catch (RuntimeException exception) {
            return DataResult.error(() -> "Invalid owned cutting bleed");
        }
    }, CuttingBleedData::encode);

    /**
     * Defaults to a blade record: spear false, rifle false.
     */
    CuttingBleedData(UUID target, UUID actor, String dimension, long created, long expires, long last,
            int duration, int stacks, int credit, long effectTick, boolean retired,
            CombatRecoveryRules.Observation owner) {
        this(target, actor, dimension, created, expires, last, duration, stacks, credit, effectTick, retired,
                owner, false);
    }

    CuttingBleedData(UUID target, UUID actor, String dimension, long created, long expires, long last,
            int duration, int stacks, int credit, long effectTick, boolean retired,
            CombatRecoveryRules.Observation owner, boolean spear) {
        this(target, actor, dimension, created, expires, last, duration, stacks, credit, effectTick, retired,
                owner, spear, false);
    }

    CuttingBleedData {
        // Rules: target and actor differ, dimension is non-blank and at most 256 characters, and
        // credit is between 0 and the limit for the record's kind. A retired record has zero
        // credit, effectTick lies between -1 and `last`, and duration is 1 to 400. Spear and rifle
        // never both hold.
        if (target == null || actor == null || target.equals(actor) || dimension == null || dimension.isBlank()
                || dimension.length() > 256 || owner == null || !CuttingBleedRules.live(created, expires, last, last)
                || credit < 0 || credit > CuttingBleedRules.creditLimit(spear || rifle)
                || retired && credit != 0 || effectTick < -1L || effectTick > last || duration < 1
                || duration > 400 || spear && rifle
                || !CuttingBleedRules.receiptValid(spear || rifle, stacks, owner)) {
            throw new IllegalArgumentException("cutting receipt");
        }
    }

    /**
     * Advances `last` and replaces the duration and owner without touching credit. A tick earlier
     * than `last` is rejected.
     */
    CuttingBleedData observation(CombatRecoveryRules.Observation next, long tick, int newDuration) {
        if (tick < last) {
            throw new IllegalArgumentException("time rollback");
        }
        return new CuttingBleedData(target, actor, dimension, created, expires, tick, newDuration,
                stacks, credit, effectTick, retired, next, spear, rifle);
    }

    CuttingBleedData tick(long tick, int newDuration, CombatRecoveryRules.Observation next) {
        if (tick < last) {
            throw new IllegalArgumentException("time rollback");
        }
        // A second tick in the same game tick adds no credit. Example: effectTick 50 and tick 50
        // only refresh the observation.
        if (effectTick == tick) {
            return observation(next, tick, newDuration);
        }
        // Credit grows by `stacks` per new tick and is capped. Example: credit 2, stacks 3, limit
        // 4 gives min(4, 5) = 4. A retired record always stays at 0.
        int rolledCredit = retired ? 0
                : Math.min(CuttingBleedRules.creditLimit(spear || rifle), credit + stacks);
        return new CuttingBleedData(target, actor, dimension, created, expires, tick, newDuration,
                stacks, rolledCredit, tick, retired, next, spear, rifle);
    }

    /**
     * Clears credit only. All other fields, including `last`, stay the same.
     */
    CuttingBleedData consume() {
        return new CuttingBleedData(target, actor, dimension, created, expires, last, duration, stacks, 0,
                effectTick, retired, owner, spear, rifle);
    }

    CuttingBleedData retire() {
        return new CuttingBleedData(target, actor, dimension, created, expires, last, duration, stacks,
                0, effectTick, true, owner, spear, rifle);
    }

    CuttingBleedData savedDuration(int savedDuration) {
        return new CuttingBleedData(target, actor, dimension, created, expires, last, savedDuration,
                stacks, credit, effectTick, retired, owner, spear, rifle);
    }

    private CompoundTag encode() {
        CompoundTag tag = new CompoundTag();
        // Schema 3 marks rifle records. Blade and spear records use schema 2 and are told apart by
        // origin.
        tag.putInt("schema", rifle ? 3 : 2);
        tag.putString("origin", rifle ? "rifle" : spear ? "spear" : "blade");
        tag.putString("target", target.toString());
        tag.putString("actor", actor.toString());
        tag.putString("dimension", dimension);
        tag.putLong("created", created);
        tag.putLong("expires", expires);
        tag.putLong("last", last);
        tag.putInt("duration", duration);
        tag.putInt("stacks", stacks);
        tag.putInt("credit", credit);
        tag.putLong("effect_tick", effectTick);
        tag.putBoolean("retired", retired);
        // A fixed array of 62 slots indexed by role ordinal. Slots with no role stay 0, and decode
        // requires exactly this length.
        int[] ranks = new int[62];
        for (CharacterSkillRanks.Role role : CharacterSkillRanks.Role.values()) {
            ranks[role.ordinal()] = owner.ranks().rank(role);
        }
        tag.putIntArray("ranks", ranks);
        tag.putString("catalog", owner.ranks().catalogId());
        tag.putInt("catalog_version", owner.ranks().catalogVersion());
        var ledger = owner.ledger();
        tag.putInt("ledger_schema", ledger.schemaVersion());
        // A single revision is stored. Decode uses it for both the ranks snapshot and the ledger,
        // which matches the revision agreement `observe` demands.
        tag.putLong("revision", ledger.revision());
        tag.putLong("xp", ledger.lifetimeXp());
        tag.putInt("level", ledger.level());
        tag.putLong("in_level", ledger.xpInLevel());
        tag.putLong("next_level", ledger.xpForNextLevel());
        tag.putInt("earned", ledger.earnedLevelPoints());
        tag.putInt("available", ledger.availableLevelPoints());
        return tag;
    }

    private static CuttingBleedData decode(CompoundTag tag) {
        int schema = tag.getInt("schema").orElseThrow();
        // Schema 1 has no origin tag and always means blade. Schema 2 allows blade or spear, and
        // schema 3 allows only rifle. Every field is required, and a missing one throws.
        if (schema != 1 && schema != 2 && schema != 3) {
            throw new IllegalArgumentException("schema");
        }
        String legacyOrigin = schema == 1 ? "blade" : tag.getString("origin").orElseThrow();
        if (schema == 1 && tag.contains("origin")
                || schema == 3 && !legacyOrigin.equals("rifle")
                || schema != 3 && !legacyOrigin.equals("blade") && !legacyOrigin.equals("spear")) {
            throw new IllegalArgumentException("origin");
        }
        boolean spear = legacyOrigin.equals("spear");
        int[] ranks = tag.getIntArray("ranks").orElseThrow();
        if (ranks.length != 62) {
            throw new IllegalArgumentException("ranks");
        }
        EnumMap<CharacterSkillRanks.Role, Integer> values = new EnumMap<>(CharacterSkillRanks.Role.class);
        for (CharacterSkillRanks.Role role : CharacterSkillRanks.Role.values()) {
            values.put(role, ranks[role.ordinal()]);
        }
        long revision = tag.getLong("revision").orElseThrow();
        CharacterSkillRanks.Snapshot ranksSnapshot = new CharacterSkillRanks.Snapshot(
                tag.getString("catalog").orElseThrow(), tag.getInt("catalog_version").orElseThrow(),
                revision, values);
        CharacterProgressionApi.Snapshot ledger = new CharacterProgressionApi.Snapshot(
                tag.getInt("ledger_schema").orElseThrow(), revision, tag.getLong("xp").orElseThrow(),
                tag.getInt("level").orElseThrow(), tag.getLong("in_level").orElseThrow(),
                tag.getLong("next_level").orElseThrow(), tag.getInt("earned").orElseThrow(),
                tag.getInt("available").orElseThrow());
        // The rifle flag is not stored; it is derived from schema 3.
        return new CuttingBleedData(UUID.fromString(tag.getString("target").orElseThrow()),
                UUID.fromString(tag.getString("actor").orElseThrow()), tag.getString("dimension").orElseThrow(),
                tag.getLong("created").orElseThrow(), tag.getLong("expires").orElseThrow(),
                tag.getLong("last").orElseThrow(), tag.getInt("duration").orElseThrow(),
                tag.getInt("stacks").orElseThrow(), tag.getInt("credit").orElseThrow(),
                tag.getLong("effect_tick").orElseThrow(), tag.getBoolean("retired").orElseThrow(),
                new CombatRecoveryRules.Observation(ranksSnapshot, ledger), spear, schema == 3);
    }
}
