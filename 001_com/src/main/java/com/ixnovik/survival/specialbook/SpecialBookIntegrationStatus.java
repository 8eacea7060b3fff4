/*
 * Marks whether a cross-mod contract is active or still needs integration, and builds its
 * lowercase translation key.
 */
package com.ixnovik.survival.specialbook;

import java.util.Locale;

/** Implementation status for cross-mod contracts. */
public enum SpecialBookIntegrationStatus {
    ACTIVE,
    INTEGRATION_REQUIRED;

    public String translationKey() {
        return "special_book.integration.b7_survival." + name().toLowerCase(Locale.ROOT);
    }
}
