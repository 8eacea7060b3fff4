/*
 * Thread-safe per-player map from UUID to the last scanned badge status and its revision, plus a
 * count of all scans. refresh rescans from a snapshot, raises the revision only when the status
 * changes, and reports whether a sync is due.
 */
package com.ixnovik.survival.badge;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/** Per-player badge status cache with revisions. */
public final class BadgeStatusCache {
    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();
    private final LongAdder inventoryScans = new LongAdder();

    public void seedIfAbsent(UUID playerId, BadgeStatus status, long revision) {
        Objects.requireNonNull(playerId, "playerId"); Objects.requireNonNull(status, "status");
        if (revision < 0L) throw new IllegalArgumentException("revision must be non-negative");
        // putIfAbsent leaves an existing entry and its revision untouched.
        entries.putIfAbsent(playerId, new Entry(status, revision));
    }

    public RefreshResult refresh(UUID playerId, BadgeInventoryEvent trigger, DirectInventorySnapshot inventory) {
        Objects.requireNonNull(playerId, "playerId"); Objects.requireNonNull(trigger, "event");
        // Counts every scan, whether or not the status changes.
        inventoryScans.increment();
        BadgeStatus newStatus = BadgeStatus.fromDirectInventory(inventory);
        Entry old = entries.get(playerId);
        // A missing entry always counts as changed, even when the scan finds no badges.
        boolean changed = old == null || !old.status().equals(newStatus);
        // With no entry, the revision is 1. With an entry at revision 4 it becomes 5 if the status
        // changed, and stays 4 if it did not.
        long revision = old == null ? 1L : old.revision() + (changed ? 1L : 0L);
        // An unchanged status keeps the existing entry object.
        Entry replacement = changed ? new Entry(newStatus, revision) : old;
        entries.put(playerId, replacement);
        // changed and shouldSync are always the same value.
        return new RefreshResult(newStatus, revision, changed, changed, changed
            ? "status_changed:" + trigger.name().toLowerCase(Locale.ROOT) : "unchanged_no_sync");
    }

    public Optional<BadgeStatus> get(UUID playerId) {
        Entry entry = entries.get(playerId);
        return entry == null ? Optional.empty() : Optional.of(entry.status());
    }

    public void removeOnLogout(UUID playerId) { entries.remove(Objects.requireNonNull(playerId, "playerId")); }
    public long inventoryScanCount() { return inventoryScans.sum(); }
    /**
     * Also resets the scan counter to zero.
     */
    public void clear() { entries.clear(); inventoryScans.reset(); }

    public record RefreshResult(BadgeStatus status, long revision, boolean changed, boolean shouldSync,
                                String reason) {}
    private record Entry(BadgeStatus status, long revision) {}
}
