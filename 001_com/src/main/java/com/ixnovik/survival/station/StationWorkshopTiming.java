/*
 * Holds the craft-time rules keyed on station kind, recipe id and skill ranks. A workshop rank
 * from 1 to 5 cuts certain forge and chemistry recipes by 20 percent. A field medicine rank cuts
 * chemistry recipes by 20 or 40 percent. The lockpick has its own fixed reduction. All results are
 * at least one tick, and a base of zero or less throws.
 */
package com.ixnovik.survival.station;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;

/** Skill-rank based craft duration rules for station recipes. */
final class StationWorkshopTiming {
    private StationWorkshopTiming() {}

    /**
     * A recipe counts only under its own station kind; a forge id checked as chemistry is not
     * eligible.
     */
    static boolean eligible(StationKind kind, String id) {
        return switch (id) {
            case "b7_survival:forge/forged_steel_from_iron",
                    "b7_survival:forge/forged_steel_from_nuggets",
                    "b7_survival:forge/forged_steel_from_steellium" -> kind == StationKind.FORGE;
            case "b7_survival:chemistry/glue_from_bones",
                    "b7_survival:chemistry/glue_from_fat" -> kind == StationKind.CHEMISTRY;
            default -> false;
        };
    }

    /**
     * Passes when the quoted revision is not newer than the expected one, the current snapshot is
     * exactly at that revision, and the catalogue and ranks are unchanged.
     */
    static boolean sameRanksAtRevision(CharacterSkillRanks.Snapshot quoted,
            CharacterSkillRanks.Snapshot current, long ownerRevision) {
        return ownerRevision >= quoted.ownerRevision() && current.ownerRevision() == ownerRevision
                && quoted.catalogId().equals(current.catalogId())
                && quoted.catalogVersion() == current.catalogVersion()
                && quoted.ranks().equals(current.ranks());
    }

    /**
     * A missing snapshot counts as rank 0 for both roles, which gives the base time.
     */
    static int ticks(StationKind kind, String id, int base,
            Optional<CharacterSkillRanks.Snapshot> ranks) {
        int workshop = ranks.map(s -> s.rank(CharacterSkillRanks.Role.WORKSHOP_METHOD)).orElse(0);
        int field = ranks.map(s -> s.rank(CharacterSkillRanks.Role.FIELD_MEDICINE)).orElse(0);
        return duration(kind, id, base, workshop, field);
    }

    static boolean chemistryTimed(StationKind kind, String id) {
        return kind == StationKind.CHEMISTRY && ("b7_survival:chemistry/glue_from_bones".equals(id)
                || "b7_survival:chemistry/glue_from_fat".equals(id)
                || "b7_survival:chemistry/gunpowder_basic".equals(id)
                || "b7_survival:chemistry/gunpowder_sulfur_dust".equals(id)
                || "b7_survival:chemistry/gunpowder_sulfur_salt".equals(id));
    }

    /**
     * Ranks 2 and 3 give 20 percent and ranks 4 and 5 give 40; other ranks, or untimed recipes,
     * give none.
     */
    static int fieldMedicinePercent(StationKind kind, String id, int fieldMedicineRank) {
        if (!chemistryTimed(kind, id) || fieldMedicineRank < 2 || fieldMedicineRank > 5) return 0;
        return fieldMedicineRank <= 3 ? 20 : 40;
    }

    static int lockpickTicks(String id, int base,
            Optional<CharacterSkillRanks.Snapshot> ranks) {
        int workshop = ranks.map(s -> s.rank(CharacterSkillRanks.Role.WORKSHOP_METHOD)).orElse(0);
        return lockpickDuration(id, base, workshop);
    }

    static int lockpickDuration(String id, int base, int rank) {
        if (base <= 0) throw new IllegalArgumentException("Positive craft duration required");
        // Workshop rank 2 to 5 turns the 120-tick lockpick into 96 ticks; anything else keeps the
        // base.
        return "b7_survival:lockpick".equals(id) && base == 120 && rank >= 2 && rank <= 5 ? 96 : base;
    }

    /**
     * The reductions add up and the result rounds upward: base 100, eligible with rank 1, field
     * rank 4 gives 100 − 20 − 40 = 40 percent, so 40 ticks; base 7 at 80 percent gives (560 + 99)
     * / 100 = 6.
     */
    static int duration(StationKind kind, String id, int base, int rank, int fieldMedicineRank) {
        if (base <= 0) throw new IllegalArgumentException("Positive craft duration required");
        int field = fieldMedicinePercent(kind, id, fieldMedicineRank);
        if (field != 0) {
            int accelerated = eligible(kind, id) && rank >= 1 && rank <= 5 ? 20 : 0;
            long percent = 100L - accelerated - field;
            return (int) Math.max(1L, (base * percent + 99L) / 100L);
        }
        return duration(kind, id, base, rank);
    }

    static int duration(StationKind kind, String id, int base, int rank) {
        if (base <= 0) throw new IllegalArgumentException("Positive craft duration required");
        // (base*4+4)/5 is 80 percent rounded up: base 10 gives 8, base 7 gives 6, base 1 stays 1.
        // The long arithmetic keeps large bases from overflowing before the division.
        return eligible(kind, id) && rank >= 1 && rank <= 5
                ? (int) Math.max(1L, (base * 4L + 4L) / 5L) : base;
    }
}
