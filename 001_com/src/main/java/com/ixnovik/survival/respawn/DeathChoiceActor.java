/*
 * Combines identity and liveness flags into one answer: the actor must be present, keep its UUID,
 * be a different entity on the same connection, and be alive.
 */
package com.ixnovik.survival.respawn;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/** Whether a death choice may settle for an actor, decided from plain flags. */
final class DeathChoiceActor {

    private DeathChoiceActor() {
    }

    static boolean accepts(boolean present, boolean sameUuid, boolean sameEntity, boolean sameConnection,
            boolean alive, boolean respawning, Entity.@Nullable RemovalReason reason) {
        // While respawning, only the KILLED removal reason passes; a null reason fails.
        return present && sameUuid && !sameEntity && sameConnection && alive
                && (!respawning || reason == Entity.RemovalReason.KILLED);
    }
}
