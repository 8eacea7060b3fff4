/*
 * Carries the outcome of resolving a stack. Only ACTIVE results from the resolver carry a
 * definition, a tier from 1 to 6, a slot count and native values.
 */
package com.ixnovik.survival.weapon;

import java.util.Optional;

/** Resolver output. Callers distinguish status values before using the other fields. */
public record WeaponResolution(Status status, Optional<WeaponProfile> profile, Optional<WeaponDefinition> definition,
                               int tier, int modSlots, Optional<NativeWeaponValues> nativeValues, String evidence) {
    /**
     * Builds a result with no profile, definition or native values and with tier and slots set to
     * 0.
     */
    static WeaponResolution missing(Status status, String evidence) {
        return new WeaponResolution(status, Optional.empty(), Optional.empty(), 0, 0, Optional.empty(), evidence);
    }

    public enum Status {
        ACTIVE,
        NO_PROFILE,
        MISSING_VARIANT_ID,
        UNKNOWN_VARIANT
    }
}
