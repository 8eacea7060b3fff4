/*
 * Decides whether a Pain Control roll cancels a reaction, and otherwise runs it. run pushes a
 * per-thread frame, asks decide, runs proceed unless decide returned true, and then restores the
 * previous frame. decide checks the frame flag and the validity supplier again between every step
 * and returns false as soon as anything changed, so any doubt lets the reaction run.
 */
package com.ixnovik.survival.compat.stun;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/**
 * Attempt-local cancellation marker. A nested attempt on the same thread invalidates the enclosing one, so
 * neither of them can suppress the reaction; the frame stays active while the reaction runs.
 */
final class PainStunAttempt {
    /**
     * Innermost running attempt on this thread; null when no attempt is running.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private PainStunAttempt() {
    }

    static void run(Supplier<CharacterSkillRanks.Snapshot> snapshot, DoubleSupplier nextRoll,
            BooleanSupplier valid, Runnable proceed) {
        Frame parent = ACTIVE.get();
        Frame frame = new Frame();
        if (parent != null) {
            parent.invalidated = true;
            frame.invalidated = true;
        }
        ACTIVE.set(frame);
        try {
            boolean cancel;
            try {
                cancel = decide(frame, snapshot, nextRoll, valid);
            } catch (RuntimeException exception) {
                // Fail open to vanilla reaction/control instead of changing ordinary damage behavior.
                cancel = false;
            }
            if (!cancel) {
                proceed.run();
            }
        } finally {
            // At top level the entry is removed rather than set to null, so no frame stays on the
            // thread once the outermost attempt ends.
            if (parent == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(parent);
            }
        }
    }

    private static boolean decide(Frame frame, Supplier<CharacterSkillRanks.Snapshot> snapshot,
            DoubleSupplier nextRoll, BooleanSupplier valid) {
        // Checked before the snapshot is fetched, so an invalid attempt never calls the snapshot
        // supplier.
        if (frame.invalidated || !valid.getAsBoolean()) {
            return false;
        }
        CharacterSkillRanks.Snapshot entry = snapshot.get();
        if (entry == null || frame.invalidated || !valid.getAsBoolean()) {
            return false;
        }
        int rank = entry.rank(CharacterSkillRanks.Role.PAIN_CONTROL);
        if (rank < 1 || rank > 5) {
            return false;
        }
        // The snapshot is fetched again and compared, so a rank change during the check stops the
        // cancellation.
        if (!entry.equals(snapshot.get()) || frame.invalidated || !valid.getAsBoolean()) {
            return false;
        }
        // The roll is drawn only after every earlier check passed, so an aborted attempt consumes
        // no random value.
        float roll = (float) nextRoll.getAsDouble();
        return entry.equals(snapshot.get()) && !frame.invalidated && valid.getAsBoolean()
                && !frame.invalidated && PainStunRules.resists(rank, roll);
    }

    private static final class Frame {
        boolean invalidated;
    }
}
