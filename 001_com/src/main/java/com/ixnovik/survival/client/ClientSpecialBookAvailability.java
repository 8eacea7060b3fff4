/*
 * The client's view of whether a special book's effect is live: like the definitions' own
 * integrationStatus, but read from the client projection of SpecialBookRuntimeStatus (the server's
 * last snapshot less the kinds blocked on this client) instead of the server's allow-list.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.specialbook.SpecialBookCompletionDefinition;
import com.ixnovik.survival.specialbook.SpecialBookDefinition;
import com.ixnovik.survival.specialbook.SpecialBookEffectSpec;
import com.ixnovik.survival.specialbook.SpecialBookIntegrationStatus;
import com.ixnovik.survival.specialbook.SpecialBookRuntimeStatus;

import java.util.Optional;

final class ClientSpecialBookAvailability {
    private ClientSpecialBookAvailability() {
    }

    static boolean active(SpecialBookDefinition definition) {
        return active(definition.effectSpec());
    }

    static boolean active(SpecialBookCompletionDefinition definition) {
        return active(definition.effectSpec());
    }

    static SpecialBookIntegrationStatus status(SpecialBookDefinition definition) {
        return status(definition.effectSpec());
    }

    static SpecialBookIntegrationStatus status(SpecialBookCompletionDefinition definition) {
        return status(definition.effectSpec());
    }

    private static boolean active(Optional<SpecialBookEffectSpec> spec) {
        // No spec means the effect can never be live.
        return spec.isPresent() && SpecialBookRuntimeStatus.isClientActive(spec.orElseThrow().kind());
    }

    private static SpecialBookIntegrationStatus status(Optional<SpecialBookEffectSpec> spec) {
        return active(spec) ? SpecialBookIntegrationStatus.ACTIVE : SpecialBookIntegrationStatus.INTEGRATION_REQUIRED;
    }
}
