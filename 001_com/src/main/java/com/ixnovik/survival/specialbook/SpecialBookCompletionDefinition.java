/*
 * Pairs a book series with an optional effect spec for the series-completion reward, taking every
 * display translation key from the series and deciding whether the effect is live. An absent spec,
 * or a spec whose kind SpecialBookRuntimeStatus does not report as active, yields
 * INTEGRATION_REQUIRED.
 */
package com.ixnovik.survival.specialbook;

import java.util.Objects;
import java.util.Optional;

/**
 * Completion knowledge whose effect is either active or pending integration
 * depending on {@link SpecialBookRuntimeStatus}.
 */
public record SpecialBookCompletionDefinition(SpecialBookSeries series, Optional<SpecialBookEffectSpec> effectSpec) {
    public SpecialBookCompletionDefinition {
        // Both components are required; an absent effect must be passed as Optional.empty(), not
        // null.
        Objects.requireNonNull(series, "series");
        effectSpec = Objects.requireNonNull(effectSpec, "effectSpec");
    }

    public String titleTranslationKey() {
        return series.completionTitleTranslationKey();
    }

    public String flavorTranslationKey() {
        return series.completionFlavorTranslationKey();
    }

    public String abilityTranslationKey() {
        return series.completionAbilityTranslationKey();
    }

    public String effectTranslationKey() {
        return series.completionEffectTranslationKey();
    }

    public String appliesToTranslationKey() {
        return series.completionAppliesToTranslationKey();
    }

    public String requirementTranslationKey() {
        return series.completionRequirementTranslationKey();
    }

    public String timingTranslationKey() {
        return series.completionTimingTranslationKey();
    }

    /**
     * True only when integrationStatus resolves to ACTIVE, which in turn requires a present spec.
     */
    public boolean effectActive() {
        return integrationStatus() == SpecialBookIntegrationStatus.ACTIVE;
    }

    public SpecialBookIntegrationStatus integrationStatus() {
        if (effectSpec.isEmpty()) {
            return SpecialBookIntegrationStatus.INTEGRATION_REQUIRED;
        }
        // orElseThrow cannot fail here because the empty case returned above.
        return SpecialBookRuntimeStatus.isActive(effectSpec.orElseThrow().kind())
                ? SpecialBookIntegrationStatus.ACTIVE
                : SpecialBookIntegrationStatus.INTEGRATION_REQUIRED;
    }
}
