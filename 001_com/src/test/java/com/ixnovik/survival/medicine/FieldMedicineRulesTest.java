/*
 * Unit tests of the field-medicine rules that run without a server. They cover doses by medicine
 * and rank, how a dose or a treatment changes the survival and injury state, and when two
 * progression observations are compatible. They also cover the single-use steps of
 * MedicalConsumptionClaim and which mission states MedicalUseScope admits. The seen helper builds
 * an observation in which skill ranks and progression share one revision.
 */
package com.ixnovik.survival.medicine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.data.BodyInjuryState;
import com.ixnovik.survival.data.SurvivalState;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class FieldMedicineRulesTest {
    /**
     * Only revision, xp, earned, available and the FIELD_MEDICINE rank vary between calls; every
     * other snapshot argument stays fixed.
     */
    private static FieldMedicineRules.Observation seen(long revision, long xp, int earned, int available, int rank) {
        return new FieldMedicineRules.Observation(
                Optional.of(new CharacterSkillRanks.Snapshot("b7_skills:survivor_tree", 1, revision,
                        Map.of(CharacterSkillRanks.Role.FIELD_MEDICINE, rank))),
                Optional.of(new CharacterProgressionApi.Snapshot(1, revision, xp, 3, 0, 750, earned, available)));
    }

    @Test
    void theRankSetsRateAndXpAndAMedicineWithoutReserveHealsNothing() {
        // FIRST_AID at rank 2 gives 6.0, 0.6 and 400; SIMPLE at rank 3 heals nothing but still
        // yields 70; rank 6 is out of range and throws.
        assertEquals(new FieldMedicineRules.Dose(6.0F, 0.6F, 400L), FieldMedicineRules.dose(FieldMedicineRules.Medicine.FIRST_AID, 2));
        assertEquals(new FieldMedicineRules.Dose(0.0F, 0.0F, 70L), FieldMedicineRules.dose(FieldMedicineRules.Medicine.SIMPLE, 3));
        assertThrows(IllegalArgumentException.class, () -> FieldMedicineRules.dose(FieldMedicineRules.Medicine.SIMPLE, 6));
    }

    @Test
    void aBandageFillsTheReserveAndTreatsAKitTreatsHarderAndAnUnknownItemLeavesTheInjury() {
        var injured = new BodyInjuryState(1, 200, 1, 0, 0, 0);
        // append applies the rank-0 first-aid dose: the reserve becomes 6.0, stamina keeps its
        // default, and the injury's treatment rate becomes 3.
        var bandaged = FieldMedicineRules.append(SurvivalState.DEFAULT.withInjury(injured),
                FieldMedicineRules.dose(FieldMedicineRules.Medicine.FIRST_AID, 0), FieldMedicineRules.Medicine.FIRST_AID);
        assertEquals(6.0F, bandaged.healReserve());
        assertEquals(SurvivalState.DEFAULT.stamina(), bandaged.stamina());
        assertEquals(3, bandaged.injury().treatmentRate());

        // A first-aid kit profile treats harder, with rate 4, while a rag bandage and bread return
        // an injury equal to the input.
        assertEquals(4, FieldMedicineRules.treatProfileInjury(injured, "b7_gear:first_aid_kit").treatmentRate());
        assertEquals(injured, FieldMedicineRules.treatProfileInjury(injured, "b7_gear:rag_bandage"));
        assertEquals(injured, FieldMedicineRules.treatProfileInjury(injured, "minecraft:bread"));
    }

    @Test
    void onlyGrowingXpOrAnUntouchedLedgerKeepsTheClaim() {
        // Baseline: revision 3, 750 XP, 2 earned, 0 available, rank 1.
        var before = seen(3, 750, 2, 0, 1);

        // A newer revision with more XP keeps the claim, and so does an identical snapshot.
        assertTrue(FieldMedicineRules.compatible(before, seen(4, 800, 2, 0, 1)));
        assertTrue(FieldMedicineRules.compatible(before, seen(3, 750, 2, 0, 1)));
        // Refunded points, a changed rank, a ledger gone back.
        assertFalse(FieldMedicineRules.compatible(before, seen(4, 750, 2, 1, 1)));
        // Here XP grew, but the rank moved from 1 to 2.
        assertFalse(FieldMedicineRules.compatible(before, seen(4, 800, 2, 0, 2)));
        // Revision 2 is older than the baseline's 3, so the check fails even with every other
        // value unchanged.
        assertFalse(FieldMedicineRules.compatible(before, seen(2, 750, 2, 0, 1)));
    }

    @Test
    void aClaimHoldsOnlyForOneItemTakenFromTheUnchangedStackAndOneReplacement() {
        // A claim for a stack of 3 begins on a count of 3 and sees it drop to 2; after that one
        // replacement and one finish succeed, and a second try of either returns false.
        var used = new MedicalConsumptionClaim(3);
        assertTrue(used.beginConsume(3, 1, true));
        used.consumed(2, true);
        assertTrue(used.claimReplacement());
        assertFalse(used.claimReplacement());
        assertTrue(used.finish());
        assertFalse(used.finish());

        // A start on a changed stack is refused and cannot be tried again.
        var changed = new MedicalConsumptionClaim(3);
        // Starting on 2 when the claim expects 3 fails, and after that the claim refuses even the
        // right count and the finish.
        assertFalse(changed.beginConsume(2, 1, true));
        assertFalse(changed.beginConsume(3, 1, true));
        assertFalse(changed.finish());
    }

    @Test
    void onlyAnUnenrolledOrReadyMissionLetsMedicineXpThrough() {
        // An UNENROLLED mission admits medicine XP, and the unavailable snapshot does not.
        assertTrue(MedicalUseScope.missionAdmitted(new CharacterProgressionApi.MissionSnapshot(
                CharacterProgressionApi.MissionReadStatus.UNENROLLED, 0L, Optional.empty(), Optional.empty())));
        assertFalse(MedicalUseScope.missionAdmitted(CharacterProgressionApi.MissionSnapshot.unavailable()));
    }
}
