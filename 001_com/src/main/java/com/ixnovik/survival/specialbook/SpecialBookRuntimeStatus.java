/*
 * Holds which effect kinds are enabled, in two independent views. The server view (`activeKinds`)
 * changes only through `activate` and `deactivate`. The client view is the last server snapshot
 * filtered by a client-side block list. Writers are synchronized and replace whole immutable sets,
 * so readers of the volatile fields always see a complete set without locking. `clientRevision`
 * rises only when the client view actually changes, which gives callers a cheap change signal.
 */
package com.ixnovik.survival.specialbook;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime status for effect kinds.  The server allow-list starts empty.  A separate client
 * projection holds the server's last snapshot, minus any kinds blocked on the client; each change
 * to it bumps the client revision.
 */
public final class SpecialBookRuntimeStatus {
    private static volatile Set<SpecialBookEffectKind> activeKinds = Set.of();
    private static volatile Set<SpecialBookEffectKind> clientKinds = Set.of();
    private static volatile Set<SpecialBookEffectKind> clientBlockedKinds = Set.of();
    /**
     * The revision is read without locking. Its increments happen only inside synchronized
     * writers, so two increments never race.
     */
    private static volatile long clientRevision;

    private SpecialBookRuntimeStatus() {}

    public static boolean isActive(SpecialBookEffectKind kind) { return activeKinds.contains(kind); }

    public static List<String> activeIds() {
        return activeKinds.stream().map(SpecialBookEffectKind::id).sorted().toList();
    }

    public static boolean isClientActive(SpecialBookEffectKind kind) {
        return clientKinds.contains(kind) && !clientBlockedKinds.contains(kind);
    }

    public static List<String> clientActiveIds() {
        return clientKinds.stream().filter(kind -> !clientBlockedKinds.contains(kind)).map(SpecialBookEffectKind::id)
                .sorted().toList();
    }

    public static long clientRevision() { return clientRevision; }

    public static synchronized void acceptServerSnapshot(List<String> ids) {
        var parsed = EnumSet.noneOf(SpecialBookEffectKind.class);
        // Ids that do not name a known kind are skipped silently, so an unknown id from the server
        // cannot fail the snapshot.
        for (var id : ids) SpecialBookEffectKind.byId(id).ifPresent(parsed::add);
        // Resending an identical snapshot leaves the set and the revision untouched.
        if (!clientKinds.equals(parsed)) {
            clientKinds = parsed.isEmpty() ? Set.of() : Collections.unmodifiableSet(parsed);
            clientRevision++;
        }
    }

    public static synchronized void activate(SpecialBookEffectKind... kinds) {
        // EnumSet.copyOf on a plain collection needs at least one element to learn the enum type.
        // Set.of() is not an EnumSet, so the empty case starts from noneOf instead.
        var next = activeKinds.isEmpty() ? EnumSet.noneOf(SpecialBookEffectKind.class) : EnumSet.copyOf(activeKinds);
        next.addAll(Arrays.asList(kinds));
        activeKinds = Collections.unmodifiableSet(next);
    }

    public static synchronized void deactivate(SpecialBookEffectKind... kinds) {
        // Nothing can be removed from an empty set. Returning early also avoids calling
        // EnumSet.copyOf on an empty set.
        if (activeKinds.isEmpty()) return;
        var next = EnumSet.copyOf(activeKinds);
        next.removeAll(Arrays.asList(kinds));
        activeKinds = next.isEmpty() ? Set.of() : Collections.unmodifiableSet(next);
    }

    /** Blocks kinds on the client regardless of the server snapshot. */
    public static synchronized void deactivateClient(SpecialBookEffectKind... kinds) {
        // Blocks only accumulate here: no shown method removes a kind from the client block list.
        var next = clientBlockedKinds.isEmpty() ? EnumSet.noneOf(SpecialBookEffectKind.class) : EnumSet.copyOf(clientBlockedKinds);
        next.addAll(Arrays.asList(kinds));
        // Re-blocking kinds that are already blocked changes nothing and leaves the revision
        // unchanged.
        if (!clientBlockedKinds.equals(next)) {
            clientBlockedKinds = next.isEmpty() ? Set.of() : Collections.unmodifiableSet(next);
            clientRevision++;
        }
    }

    /**
     * Clears both views and the revision, so each test starts from the initial empty state.
     */
    static synchronized void resetForTests() {
        activeKinds = Set.of();
        clientKinds = Set.of();
        clientBlockedKinds = Set.of();
        clientRevision = 0L;
    }
}
