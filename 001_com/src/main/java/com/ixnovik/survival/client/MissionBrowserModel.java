/*
 * Turns a mission tracker snapshot into an immutable list view and provides scroll clamping and
 * selection helpers for that list. fromSnapshot places the active mission first, then completed
 * missions in snapshot order, skipping any id already listed, so ids are unique within a view.
 * Entry requires exactly one payload matching its accepted flag, and View rechecks its counts
 * against the entries and the active capacity. Selection uses Key, which combines the accepted
 * flag and the id, so a selection can be matched again against a view rebuilt from a newer
 * snapshot.
 */
package com.ixnovik.survival.client;

import de.ixvenia.dtccore.api.MissionTrackerApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Headless mission-list model built from tracker snapshots. */
final class MissionBrowserModel {
    /** At most one accepted mission is supported. */
    static final int CURRENT_BRIDGE_ACTIVE_CAPACITY = 1;

    private MissionBrowserModel() {}

    static View fromSnapshot(MissionTrackerApi.Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        // Sized for every completed mission plus the possible active one.
        ArrayList<Entry> entries = new ArrayList<>(snapshot.completed().size() + 1);
        HashSet<String> keys = new HashSet<>();

        // The active mission, when present, is always at index 0, and its id is reserved before
        // the completed ones are read.
        snapshot.active().ifPresent(active -> {
            entries.add(Entry.accepted(active));
            keys.add(active.id());
        });
        for (MissionTrackerApi.CompletedMission completed: snapshot.completed()) {
            // HashSet.add returns false for an id already seen, so a completed mission sharing the
            // active id or an earlier completed id is dropped and the first occurrence wins.
            if (keys.add(completed.id())) {
                entries.add(Entry.completed(completed));
            }
        }
        return new View(snapshot.revision(), entries);
    }

    /**
     * The largest offset is entryCount - visibleRows, floored at 0. Example: 10 entries and 4 rows
     * clamp a request of 9 to 6 and -3 to 0; with 2 entries every request becomes 0.
     */
    static int clampScroll(int requested, int entryCount, int visibleRows) {
        if (entryCount < 0 || visibleRows < 1) {
            throw new IllegalArgumentException("invalid mission list size");
        }
        return Math.max(0, Math.min(requested, Math.max(0, entryCount - visibleRows)));
    }

    /**
     * Keeps the requested key only if an entry with an equal key exists; otherwise it falls back
     * to the first entry. It returns null only for an empty list.
     */
    static @Nullable Key resolveSelection(List<Entry> entries, @Nullable Key requested) {
        Objects.requireNonNull(entries, "entries");
        if (requested != null && entries.stream().anyMatch(e -> e.key().equals(requested))) {
            return requested;
        }
        return entries.isEmpty() ? null : entries.getFirst().key();
    }

    /**
     * Record equality compares both fields, so an accepted and a completed entry with the same id
     * are different keys.
     */
    record Key(boolean accepted, String id) {
        Key {
            Objects.requireNonNull(id, "id");
            if (id.isBlank()) {
                throw new IllegalArgumentException("mission id must not be blank");
            }
        }
    }

    record Entry(
        boolean accepted,
        String id,
        MissionTrackerApi.Kind kind,
        String titleTranslationKey,
        MissionTrackerApi.@Nullable ActiveMission activeMission,
        MissionTrackerApi.@Nullable CompletedMission completedMission
    ) {
        Entry {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(titleTranslationKey, "titleTranslationKey");
            // Accepted entries must carry only the active mission, and completed entries only the
            // completed one.
            boolean validPayload = accepted
                ? activeMission != null && completedMission == null
                : activeMission == null && completedMission != null;
            if (!validPayload) {
                throw new IllegalArgumentException("mission entry must have exactly one matching payload");
            }
        }

        static Entry accepted(MissionTrackerApi.ActiveMission mission) {
            Objects.requireNonNull(mission, "mission");
            return new Entry(
                true,
                mission.id(),
                mission.kind(),
                mission.titleTranslationKey(),
                mission,
                null
            );
        }

        static Entry completed(MissionTrackerApi.CompletedMission mission) {
            Objects.requireNonNull(mission, "mission");
            return new Entry(
                false,
                mission.id(),
                mission.kind(),
                mission.titleTranslationKey(),
                null,
                mission
            );
        }

        Key key() {
            return new Key(accepted, id);
        }
    }

    record View(
        long revision,
        List<Entry> entries,
        int acceptedCount,
        int completedCount
    ) {
        /**
         * Shared empty view at revision 0.
         */
        static final View EMPTY = new View(0L, List.of(), 0, 0);

        /**
         * Derives the counts from the entries; the canonical constructor then rechecks them, so a
         * list with more than one accepted entry still throws.
         */
        View(long revision, List<Entry> entries) {
            this(
                revision,
                List.copyOf(entries),
                (int) entries.stream().filter(Entry::accepted).count(),
                (int) entries.stream().filter(entry -> !entry.accepted()).count()
            );
        }

        View(long revision, List<Entry> entries, int acceptedCount, int completedCount) {
            // The copy makes the view immutable, and List.copyOf also rejects null elements.
            List<Entry> copied = List.copyOf(entries);
            long accepted = copied.stream().filter(Entry::accepted).count();
            // Accepted count must be between 0 and the capacity, both counts must sum to the list
            // size, and the stated accepted count must match the entries.
            if (acceptedCount < 0 || acceptedCount > CURRENT_BRIDGE_ACTIVE_CAPACITY
                || completedCount < 0
                || acceptedCount + completedCount != copied.size()
                || accepted != acceptedCount) {
                throw new IllegalArgumentException("invalid synchronized mission view");
            }
            this.revision = revision;
            this.entries = copied;
            this.acceptedCount = acceptedCount;
            this.completedCount = completedCount;
        }
    }
}
