/*
 * Collects a removed station's remaining contents exactly once, copying non-empty slot stacks and
 * adding each job snapshot's refund. Every later call returns empty, so the same items cannot drop
 * twice.
 */
package com.ixnovik.survival.station;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** One-shot drain of a station's slot items and job refunds on removal. */
final class StationRemovalContents {
    private boolean taken;

    Optional<List<ItemStack>> take(List<ItemStack> slots, List<StationBlockEntity.Job> jobs) {
        if (taken) return Optional.empty();
        List<ItemStack> contents = new ArrayList<>();
        for (ItemStack stack : slots) {
            if (!stack.isEmpty()) contents.add(stack.copy());
        }
        for (StationBlockEntity.Job job : jobs) {
            if (job.snapshot != null) contents.addAll(job.snapshot.refund());
        }
        // The snapshot is taken before the flag is set and the sources are cleared, so the
        // returned list keeps the items after slots and jobs are emptied.
        contents = List.copyOf(contents);
        taken = true;
        slots.replaceAll(stack -> ItemStack.EMPTY);
        jobs.clear();
        return Optional.of(contents);
    }
}
