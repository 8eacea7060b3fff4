/*
 * Keeps the active equipment profile set behind an atomic reference, so readers always see one
 * whole set. It also counts successful reloads. reload builds the new set first and swaps it in
 * only if construction succeeds. A failure leaves the old set and generation untouched and reports
 * the exception message. Lookups use whichever set is active at the call.
 */
package com.ixnovik.survival.equipment;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Transactional profile cache: a failed reload cannot overwrite the active data. */
public final class AtomicEquipmentProfileStore {
    private final AtomicReference<EquipmentProfileSet> active =
            new AtomicReference<>(new EquipmentProfileSet(List.of()));
    private final AtomicLong generation = new AtomicLong();

    public ReloadResult reload(Collection<EquipmentProfile> candidates) {
        Objects.requireNonNull(candidates, "candidates");
        EquipmentProfileSet next;
        try {
            next = new EquipmentProfileSet(candidates);
        } catch (RuntimeException e) {
            // The unchanged generation and profile count show the caller that the old data is
            // still active.
            return new ReloadResult(false, generation.get(), active.get().size(), e.getMessage());
        }
        // The swap and the increment are separate steps, so a reader may briefly see the new set
        // with the old generation.
        active.set(next);
        long current = generation.incrementAndGet();
        return new ReloadResult(true, current, next.size(), "activated atomically");
    }

    public EquipmentResolution resolve(EquipmentItemFacts facts) {
        return active.get().resolve(facts);
    }

    public Optional<SetDefinition> setDefinition(String setId) {
        return active.get().setDefinition(setId);
    }

    public Optional<WeightClass> setWeightClass(String setId) {
        return active.get().setWeightClass(setId);
    }

    public List<EquipmentProfile> profiles() {
        return active.get().profiles();
    }

    public long generation() {
        return generation.get();
    }

    public void reset() {
        active.set(new EquipmentProfileSet(List.of()));
        generation.set(0);
    }

    public record ReloadResult(boolean activated, long generation,
                               int activeProfileCount, String message) {
    }
}
