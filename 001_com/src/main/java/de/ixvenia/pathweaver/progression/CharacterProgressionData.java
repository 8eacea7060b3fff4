/*
 * A character's XP ledger: lifetime XP, spent level points and a revision that every change
 * raises. Level, earned and available points are derived from lifetime XP through
 * LevelProgressionRules, so they can never disagree with it.
 */
package de.ixvenia.pathweaver.progression;

import net.minecraft.nbt.CompoundTag;

public record CharacterProgressionData(int schema, long lifetimeXp, int spentLevelPoints, long revision) {
    public static final int SCHEMA = 1;

    public CharacterProgressionData() {
        this(SCHEMA, 0L, 0, 0L);
    }

    /** Valid means schema 1, XP within the cap, no more points spent than earned and a non-negative revision. */
    public boolean valid() {
        return schema == SCHEMA && lifetimeXp >= 0L && lifetimeXp <= LevelProgressionRules.MAX_LIFETIME_XP
                && spentLevelPoints >= 0 && spentLevelPoints <= earnedLevelPoints() && revision >= 0L;
    }

    public int level() {
        return LevelProgressionRules.level(lifetimeXp);
    }

    public int earnedLevelPoints() {
        return LevelProgressionRules.earnedLevelPoints(level());
    }

    public int availableLevelPoints() {
        return Math.max(0, earnedLevelPoints() - spentLevelPoints);
    }

    public LevelProgressionRules.Progress progress() {
        return LevelProgressionRules.progress(lifetimeXp);
    }

    /** Same ledger with lifetime XP raised (capped) and the revision advanced. */
    public CharacterProgressionData withXp(long xp) {
        return new CharacterProgressionData(schema, Math.clamp(xp, 0L, LevelProgressionRules.MAX_LIFETIME_XP),
                spentLevelPoints, Math.addExact(revision, 1L));
    }

    public CharacterProgressionData withSpent(int spent) {
        return new CharacterProgressionData(schema, lifetimeXp, spent, Math.addExact(revision, 1L));
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", schema);
        tag.putLong("xp", lifetimeXp);
        tag.putInt("spent", spentLevelPoints);
        tag.putLong("revision", revision);
        return tag;
    }

    static CharacterProgressionData load(CompoundTag tag) {
        return new CharacterProgressionData(tag.getInt("schema").orElseThrow(), tag.getLong("xp").orElseThrow(),
                tag.getInt("spent").orElseThrow(), tag.getLong("revision").orElseThrow());
    }
}
