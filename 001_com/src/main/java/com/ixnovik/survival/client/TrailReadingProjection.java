/*
 * Tracks the radar view for one connection, applying only readings whose revision is newer. A
 * reset that carries a new session clears the view and opens that session. Later readings of that
 * session replace the view when their dimension is blank or matches. tick ages the view, and view
 * hides it after HOLD_TICKS.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.TrailReadingPayload;

import de.ixvenia.dtccore.api.TrailRadarApi.View;

import java.util.UUID;

/** Applies ordered trail readings of one connection to the shown radar view. */
final class TrailReadingProjection {
    private static final long HOLD_TICKS = 40L;

    private Object connection;
    private UUID session;
    private boolean opened;
    private long revision;
    private long age;
    private View view = View.EMPTY;

    View view() {
        return age <= HOLD_TICKS ? view : View.EMPTY;
    }

    void accept(TrailReadingPayload payload, Object connection, String dimension) {
        if (connection == null) return;
        // Connections are compared by identity. A new one drops everything, including the
        // revision, so its readings count from scratch.
        if (this.connection != connection) {
            clear();
            this.connection = connection;
        }
        if (payload.revision() <= revision) return;

        if (payload.reset()) {
            // A reset opens a new session; one for the session already known is ignored.
            if (payload.session().equals(session)) return;
            session = payload.session();
            opened = true;
            revision = payload.revision();
            view = View.EMPTY;
            age = 0L;
        } else if (opened
                && payload.session().equals(session)
                && (payload.view().dimension().isEmpty() || payload.view().dimension().equals(dimension))) {
            revision = payload.revision();
            view = payload.view();
            age = 0L;
        }
    }

    void tick() {
        // Counting stops just past HOLD_TICKS, so age cannot overflow.
        if (age <= HOLD_TICKS) age++;
    }

    void changedPlayerOrLevel() {
        // Updates are dropped until a reset opens another session. Session and revision are kept,
        // so older readings stay rejected.
        opened = false;
        view = View.EMPTY;
        age = 0L;
    }

    void clear() {
        connection = null;
        session = null;
        opened = false;
        revision = 0L;
        age = 0L;
        view = View.EMPTY;
    }
}
