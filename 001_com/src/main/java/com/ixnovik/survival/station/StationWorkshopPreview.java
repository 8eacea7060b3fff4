/*
 * Gives the client a time estimate from its local rank projection, using the same duration rule as
 * the server. Recipes without a matching profile, or with no projection, show their unreduced
 * time.
 */
package com.ixnovik.survival.station;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.api.skill.ClientSkillRanks;

import java.util.Optional;

/** Client-side estimate of a workshop completion time from DTC Core's local rank projection. */
public final class StationWorkshopPreview {
    public record Estimate(int baseTicks, int ticks) {
        /**
         * True only when the estimate is lower than a positive base time.
         */
        public boolean reduced() { return baseTicks > 0 && ticks < baseTicks; }
    }

    private StationWorkshopPreview() {}

    public static Estimate estimate(StationKind kind, StationRecipes.View view,
            Optional<ClientSkillRanks.Projection> projection) {
        // Without a craft profile, both times are the view's own time.
        return StationCraftProfiles.describe(kind, view)
                .map(form -> estimateForm(view.id().toString(), form, projection))
                .orElseGet(() -> new Estimate(view.time(), view.time()));
    }

    static Estimate estimateForm(String recipeId, StationCraftProfiles.Form form,
            Optional<ClientSkillRanks.Projection> projection) {
        int base = form.time();
        // A form whose id does not match keeps its base time, so the preview never claims a
        // reduction the rules would not give.
        if (base <= 0 || projection.isEmpty() || !StationCraftProfiles.formMatches(recipeId, form)) {
            return new Estimate(base, base);
        }
        int workshop = projection.orElseThrow()
                .rank(CharacterSkillRanks.Role.WORKSHOP_METHOD);
        int field = projection.orElseThrow()
                .rank(CharacterSkillRanks.Role.FIELD_MEDICINE);
        return new Estimate(base, StationWorkshopTiming.duration(
                form.kind(), recipeId, base, workshop, field));
    }
}
