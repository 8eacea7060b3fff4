/*
 * Turns a medicine type and a field medicine rank 0 through 5 into a healing dose, a heal factor
 * and XP. It merges doses into a survival state's healing reserve and applies injury treatment for
 * bandages and kits. It also judges whether two observations of skill ranks and the progression
 * ledger fit together. Ranks 3, 4 and 5 all share the top rate and XP factor.
 */
package com.ixnovik.survival.medicine;

import com.ixnovik.survival.data.BodyInjuryState;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.engine.HealingReserveRules;
import com.ixnovik.survival.injury.BodyInjuryRules;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Objects;
import java.util.Optional;

public final class FieldMedicineRules {
    private FieldMedicineRules() {
    }

    public static Dose dose(Medicine medicine, int rank) {
        Objects.requireNonNull(medicine);
        if (rank < 0 || rank > 5) {
            throw new IllegalArgumentException("Medicine rank");
        }
        float rate = rateDtc(rank);
        // Reserve is a fifth of the medicine's reserveDtc, and perSecond is a fifth of the rank
        // rate, or 0 when there is no reserve. FIRST_AID at rank 2 gives reserve 6, perSecond 0.6
        // and xp 100 * 4 = 400.
        return new Dose(medicine.reserveDtc / 5f, medicine.reserveDtc == 0 ? 0f : rate / 5f,
                (long) medicine.baseXp * xpFactor(rank));
    }

    private static float rateDtc(int rank) {
        return switch (rank) {
            case 0 -> 2.0F;
            case 1 -> 2.5F;
            case 2 -> 3.0F;
            // Ranks 3 to 5 fall to the default.
            default -> 4.0F;
        };
    }

    private static int xpFactor(int rank) {
        return switch (rank) {
            case 0 -> 1;
            case 1 -> 3;
            case 2 -> 4;
            default -> 7;
        };
    }

    public static float healFactor(int rank) {
        if (rank < 0 || rank > 5) {
            throw new IllegalArgumentException("Medicine rank");
        }
        // Half the rank rate: 1.0 at rank 0, rising to 2.0 from rank 3.
        return rateDtc(rank) / 2.0F;
    }

    public static long profileXp(int kind, int rank) {
        if (rank < 0 || rank > 5) {
            throw new IllegalArgumentException("Medicine rank");
        }
        // Kinds of 1 or less map to SIMPLE, 2 to FIRST_AID and above 2 to KIT, so SURVIVAL_KIT is
        // never chosen here.
        Medicine medicine = kind <= 1 ? Medicine.SIMPLE : kind == 2 ? Medicine.FIRST_AID : Medicine.KIT;
        return (long) medicine.baseXp * xpFactor(rank);
    }

    static SurvivalState append(SurvivalState state, Dose dose) {
        HealingReserveRules.Pool pool = HealingReserveRules.append(state.healReserve(), state.healPerSecond(),
                dose.reserve(), dose.perSecond());
        // A zero-reserve dose returns the same state object and discards the merged pool.
        // Otherwise only reserve and perSecond change in the rebuilt state.
        return dose.reserve() == 0f ? state : new SurvivalState(state.schemaVersion(), state.hydration(),
                state.maxHydration(), state.bodyTemperature(), state.environmentTemperature(), state.wetness(),
                state.stamina(), state.maxStamina(), state.fullness(), state.maxFullness(), pool.reserve(),
                pool.perSecond(), state.radiation(), state.smell(), state.staminaRegenDelay(), state.statuses(),
                state.injury());
    }

    static SurvivalState append(SurvivalState state, Dose dose, Medicine medicine) {
        SurvivalState healing = append(state, dose);
        var injury = treatInjury(state.injury(), Objects.requireNonNull(medicine));
        // Reference comparison: when treatInjury hands back the same injury object, as it does for
        // SIMPLE, the healing state is returned without a withInjury copy.
        return injury == state.injury() ? healing : healing.withInjury(injury);
    }

    public static BodyInjuryState treatProfileInjury(BodyInjuryState state, String id) {
        // Unknown ids leave the injury untouched. Because KIT and SURVIVAL_KIT share an id, the
        // lookup resolves to KIT, which is first in declaration order.
        return Medicine.find(id).map(medicine -> treatInjury(state, medicine)).orElse(state);
    }

    private static BodyInjuryState treatInjury(BodyInjuryState state, Medicine medicine) {
        // FIRST_AID passes 3 and both kits pass 4 to BodyInjuryRules.treat, while SIMPLE skips
        // treatment.
        int treatment = medicine == Medicine.FIRST_AID ? 3
                : medicine == Medicine.KIT || medicine == Medicine.SURVIVAL_KIT ? 4 : 0;
        return treatment == 0 ? state : BodyInjuryRules.treat(state, treatment);
    }

    static boolean compatible(Observation before, Observation after) {
        // Both observations must exist and agree on which parts are present. When ranks are
        // present, the catalog and every rank must match exactly.
        if (before == null || after == null
                || before.ranks.isPresent() != after.ranks.isPresent()
                || before.ledger.isPresent() != after.ledger.isPresent()) {
            return false;
        }
        if (before.ranks.isPresent()) {
            CharacterSkillRanks.Snapshot left = before.ranks.orElseThrow();
            CharacterSkillRanks.Snapshot right = after.ranks.orElseThrow();
            if (!left.catalogId().equals(right.catalogId())
                    || left.catalogVersion() != right.catalogVersion()
                    || !left.ranks().equals(right.ranks())) {
                return false;
            }
        }
        if (before.ledger.isEmpty()) {
            return true;
        }
        CharacterProgressionApi.Snapshot left = before.ledger.orElseThrow();
        CharacterProgressionApi.Snapshot right = after.ledger.orElseThrow();
        // Revision, lifetime XP, level and earned points may only grow. Spent points (earned minus
        // available) must stay equal, so spending or refunding points between observations fails.
        if (right.revision() < left.revision() || right.lifetimeXp() < left.lifetimeXp()
                || right.level() < left.level() || right.earnedLevelPoints() < left.earnedLevelPoints()
                || right.earnedLevelPoints() - right.availableLevelPoints() != left.earnedLevelPoints()
                - left.availableLevelPoints()) {
            return false;
        }
        // At the same revision nothing may differ at all.
        if (right.revision() == left.revision()) {
            return left.equals(right);
        }
        // At a newer revision a changed lifetime XP is accepted; otherwise level, XP within the
        // level and both point counts must be unchanged. The && terms bind before the ||.
        return right.lifetimeXp() != left.lifetimeXp() || right.level() == left.level()
                && right.xpInLevel() == left.xpInLevel() && right.xpForNextLevel() == left.xpForNextLevel()
                && right.earnedLevelPoints() == left.earnedLevelPoints()
                && right.availableLevelPoints() == left.availableLevelPoints();
    }

    public enum Medicine {
        SIMPLE("b7_gear:rag_bandage", 400, 1, 0, 10),
        FIRST_AID("b7_gear:first_aid_bandage", 800, 1, 30, 100),
        KIT("b7_gear:first_aid_kit", 1_200, 1, 180, 300),
        /**
         * SURVIVAL_KIT reuses the KIT id with a higher amplifier and duration, so find can never
         * return it.
         */
        SURVIVAL_KIT("b7_gear:first_aid_kit", 2_000, 2, 180, 300);

        private final String id;
        private final int duration;
        private final int amplifier;
        private final int reserveDtc;
        private final int baseXp;

        Medicine(String id, int duration, int amplifier, int reserveDtc, int baseXp) {
            this.id = id;
            this.duration = duration;
            this.amplifier = amplifier;
            this.reserveDtc = reserveDtc;
            this.baseXp = baseXp;
        }

        public String id() {
            return id;
        }

        public int duration() {
            return duration;
        }

        public int amplifier() {
            return amplifier;
        }

        public static Optional<Medicine> find(String id) {
            for (Medicine medicine : values()) {
                if (medicine.id.equals(id)) {
                    return Optional.of(medicine);
                }
            }
            return Optional.empty();
        }
    }

    public record Dose(float reserve, float perSecond, long xp) {
    }

    record Observation(Optional<CharacterSkillRanks.Snapshot> ranks,
                       Optional<CharacterProgressionApi.Snapshot> ledger) {
        Observation {
            Objects.requireNonNull(ranks);
            Objects.requireNonNull(ledger);
            // Ranks require a ledger from the matching revision, so ranks without a ledger are
            // rejected, while a ledger without ranks is allowed.
            if (ranks.isPresent() && (ledger.isEmpty()
                    || ranks.orElseThrow().ownerRevision() != ledger.orElseThrow().revision())) {
                throw new IllegalArgumentException("Incoherent medicine observation");
            }
        }

        int medicineRank() {
            // With no ranks snapshot the rank is 0.
            return ranks.map(snapshot -> snapshot.rank(CharacterSkillRanks.Role.FIELD_MEDICINE)).orElse(0);
        }
    }
}
