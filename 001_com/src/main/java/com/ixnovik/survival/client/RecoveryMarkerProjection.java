/*
 * Keeps the client's current set of recovery markers from a stream of payloads. accept clears
 * everything when the connection object changes and starts a fresh session on RESET. It applies
 * removals and other marker updates only for the active session, and only with a revision above
 * the last one applied. markers() returns an unmodifiable snapshot that is rebuilt after each
 * accepted change.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.RecoveryMarkerPayload;

import de.ixvenia.dtccore.api.RecoveryRadarApi;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** 回收標記的顯示投影：RESET 開始新的 session 並淘汰舊 session，同 session 的後續更新只接受較新 revision。 */
final class RecoveryMarkerProjection {
    /**
     * Insertion-ordered, so the snapshot keeps the order in which markers first appeared.
     * Replacing a marker keeps its position.
     */
    private final Map<UUID, RecoveryRadarApi.Marker> markers = new LinkedHashMap<>();
    /**
     * Sessions that were once active. A late RESET for one of them is ignored, so an older session
     * cannot come back.
     */
    private final Set<UUID> retiredSessions = new HashSet<>();
    private Object connection;
    private UUID session;
    private long revision;
    private List<RecoveryRadarApi.Marker> view = List.of();

    List<RecoveryRadarApi.Marker> markers() {
        return view;
    }

    /** Applies one marker update; a different connection first clears all state. */
    void accept(RecoveryMarkerPayload payload, Object connection) {
        Objects.requireNonNull(connection);
        // Compared by identity. The first call also clears here, because the field starts null.
        if (this.connection != connection) {
            clear();
            this.connection = connection;
        }
        if (payload.operation() == RecoveryMarkerPayload.Operation.RESET) {
            // A repeated RESET for the active session is ignored too, keeping its markers and
            // revision.
            if (payload.session().equals(session) || retiredSessions.contains(payload.session())) {
                return;
            }
            if (session != null) {
                retiredSessions.add(session);
            }
            markers.clear();
            view = List.of();
            // The revision restarts at 0, so the new session's first update must carry revision 1
            // or higher.
            revision = 0L;
            session = payload.session();
            return;
        }
        // For example, after revision 5 has been applied, updates at 5 or below are dropped and 6
        // is accepted. Updates for any other session, or arriving before any RESET, are dropped.
        if (!payload.session().equals(session) || payload.revision() <= revision) {
            return;
        }
        revision = payload.revision();
        if (payload.operation() == RecoveryMarkerPayload.Operation.REMOVE) {
            markers.remove(payload.marker());
        } else {
            markers.put(payload.marker(), new RecoveryRadarApi.Marker(
                    payload.marker(),
                    payload.dimension().toString(),
                    payload.position().getX(),
                    payload.position().getY(),
                    payload.position().getZ()));
        }
        view = List.copyOf(markers.values());
    }

    /** Drops all markers, sessions and the remembered connection. */
    void clear() {
        markers.clear();
        view = List.of();
        session = null;
        revision = 0L;
        retiredSessions.clear();
        connection = null;
    }
}
