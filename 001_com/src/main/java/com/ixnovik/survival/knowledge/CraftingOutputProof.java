/*
 * Remembers one delivered output, the recipe holder it came from and a snapshot of its state, so a
 * caller can later check that the very same object is offered again and that its state still
 * equals the snapshot.
 */
package com.ixnovik.survival.knowledge;

import java.util.Objects;
import java.util.function.BiPredicate;

final class CraftingOutputProof<T, S> {
    private T identity;
    private Object recipe;
    private S snapshot;

    boolean owns(T output, Object recipeHolder) {
        // Both checks compare references, so an equal but distinct output or recipe holder does
        // not count as owned.
        return identity != null && output == identity && recipeHolder == recipe;
    }

    boolean intact(T output, Object recipeHolder, S current, BiPredicate<S, S> unchanged) {
        return owns(output, recipeHolder) && unchanged.test(snapshot, current);
    }

    void record(T output, Object recipeHolder, S current) {
        this.identity = Objects.requireNonNull(output);
        this.recipe = Objects.requireNonNull(recipeHolder);
        this.snapshot = Objects.requireNonNull(current);
    }

    void clear() {
        identity = null;
        recipe = null;
        snapshot = null;
    }
}
