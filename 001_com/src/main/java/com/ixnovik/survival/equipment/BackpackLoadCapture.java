/*
 * Classifies the attachments tag from saved player data as absent, present or malformed, and keeps
 * its own copy of the raw backpack tag.
 */
package com.ixnovik.survival.equipment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jspecify.annotations.Nullable;

/** Unambiguous result of decoding a persisted neoforge:attachments document. */
public record BackpackLoadCapture(boolean absent, @Nullable Tag raw, boolean malformedOuter) {
    public static final String KEY = "b7_survival:backpack_contents";

    /**
     * Rejects an absent capture that also carries data or a malformed flag. raw is copied in here
     * and copied out by raw(), so callers never share the stored tag.
     */
    public BackpackLoadCapture {
        if (absent && (raw != null || malformedOuter)) {
            throw new IllegalArgumentException("contradictory capture");
        }
        raw = raw == null ? null : raw.copy();
    }

    @Nullable
    public Tag raw() {
        return raw == null ? null : raw.copy();
    }

    /**
     * A null bag, or a compound without KEY, is absent; a bag that is not a compound is kept whole
     * as malformed raw data.
     */
    public static BackpackLoadCapture of(@Nullable Tag attachments) {
        if (attachments == null) return new BackpackLoadCapture(true, null, false);
        if (attachments instanceof CompoundTag root) {
            Tag raw = root.get(KEY);
            return raw == null
                    ? new BackpackLoadCapture(true, null, false)
                    : new BackpackLoadCapture(false, raw, false);
        }
        return new BackpackLoadCapture(false, attachments, true);
    }
}
