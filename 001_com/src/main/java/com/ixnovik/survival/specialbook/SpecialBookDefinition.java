/*
 * Pairs one book id with an optional effect spec, taking all display translation keys from the id
 * and deriving whether the effect is live from SpecialBookRuntimeStatus.
 */
package com.ixnovik.survival.specialbook;

import java.util.Objects;
import java.util.Optional;

public record SpecialBookDefinition(SpecialBookId id, Optional<SpecialBookEffectSpec> effectSpec) {
    public SpecialBookDefinition {
        // Both components are required; a missing effect is passed as Optional.empty(), not null.
        Objects.requireNonNull(id, "id");
        effectSpec = Objects.requireNonNull(effectSpec, "effectSpec");
    }

    public String titleTranslationKey() { return id.titleTranslationKey(); }
    public String flavorTranslationKey() { return id.flavorTranslationKey(); }
    public String abilityTranslationKey() { return id.abilityTranslationKey(); }
    public String effectTranslationKey() { return id.effectTranslationKey(); }
    public String appliesToTranslationKey() { return id.appliesToTranslationKey(); }
    public String requirementTranslationKey() { return id.requirementTranslationKey(); }
    public String timingTranslationKey() { return id.timingTranslationKey(); }

    public SpecialBookIntegrationStatus integrationStatus() {
        // No spec means INTEGRATION_REQUIRED; otherwise the runtime status of the spec's kind
        // decides.
        if (effectSpec.isEmpty()) return SpecialBookIntegrationStatus.INTEGRATION_REQUIRED;
        return SpecialBookRuntimeStatus.isActive(effectSpec.orElseThrow().kind())
                ? SpecialBookIntegrationStatus.ACTIVE
                : SpecialBookIntegrationStatus.INTEGRATION_REQUIRED;
    }

    public boolean effectActive() {
        // Both checks must hold, and ACTIVE is only reached when a spec is present.
        return integrationStatus() == SpecialBookIntegrationStatus.ACTIVE && effectSpec.isPresent();
    }
}
