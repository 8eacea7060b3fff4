/*
 * The renewal tonic's reset: every node rank is cleared and every spent level point returned, at
 * the revision the caller read. A tree with nothing spent has nothing to reset. installationCode
 * classifies the readback after the tonic was consumed and the tree written.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.Map;

public final class CharacterTreeResetPolicy {
    private CharacterTreeResetPolicy() {}

    public static Decision prepare(CharacterTreeOwnerData data, long expectedRevision) {
        if (data.ledger().revision() != expectedRevision) return new Decision(data, Code.STALE);
        if (data.ledger().spentLevelPoints() == 0 && data.ranks().isEmpty()) return new Decision(data, Code.NOTHING_TO_RESET);
        return new Decision(data.withRanks(Map.of(), data.ledger().withSpent(0)), Code.PREPARED);
    }

    /** COMMITTED needs a current player, a confirmed debit and the installed storage read back by identity. */
    public static Code installationCode(boolean currentPlayer, boolean debitConfirmed, CharacterProgressionStorage expected,
                                        CharacterProgressionStorage actual) {
        return currentPlayer && debitConfirmed && expected == actual ? Code.COMMITTED : Code.UNKNOWN_AFTER_CONSUMPTION;
    }

    /** rejection is the code of a decision that is not prepared. */
    public record Decision(CharacterTreeOwnerData state, Code rejection) {
        public boolean prepared() {
            return rejection == Code.PREPARED;
        }
    }

    public enum Code {
        PREPARED,
        COMMITTED,
        UNAVAILABLE,
        RECOVERY_REQUIRED,
        REENTRANT,
        INVALID_FINISH,
        STALE,
        NOTHING_TO_RESET,
        FAILED_BEFORE_CONSUMPTION,
        UNKNOWN_AFTER_CONSUMPTION
    }
}
