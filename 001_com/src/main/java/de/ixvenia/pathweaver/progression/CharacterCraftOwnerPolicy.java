/*
 * The owner's side of b7_core's craft contract for a character tree. A tree belongs to the player
 * holding it. A craft on hold always needs recovery; a craft whose tracking is active is critical,
 * and while it is, other writers stay out. Commands that start live work (beginning a unit or a
 * cancel) open a live session that the commands completing them need.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftPolicy;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.UUID;

final class CharacterCraftOwnerPolicy {
    private CharacterCraftOwnerPolicy() {}

    static boolean belongsTo(CharacterTreeOwnerData data, UUID playerId) {
        return data != null && playerId != null;
    }

    static boolean held(CharacterTreeOwnerData data) {
        return data.craftXp().held();
    }

    static boolean critical(CharacterTreeOwnerData data) {
        return data.craftXp().active().isPresent();
    }

    static boolean startsLive(CharacterCraftContract.Command command) {
        return command instanceof CharacterCraftContract.BeginUnit || command instanceof CharacterCraftContract.BeginCancel;
    }

    static boolean needsLive(CharacterCraftContract.Command command) {
        return command instanceof CharacterCraftContract.CompleteUnit
                || command instanceof CharacterCraftContract.ConfirmCancel;
    }

    /** A command is admitted without a mission barrier and a hold; completing live work also needs its live session. */
    static boolean admitted(CharacterTreeOwnerData data, CharacterCraftContract.Command command, boolean missionClear,
                            boolean liveAuthorized) {
        return missionClear && !held(data) && (!needsLive(command) || liveAuthorized);
    }

    static CharacterCraftContract.Snapshot snapshot(CharacterTreeOwnerData data, boolean recovery) {
        return new CharacterCraftContract.Snapshot(data.craftXp().active().isPresent()
                ? CharacterCraftContract.ReadStatus.READY : CharacterCraftContract.ReadStatus.UNTRACKED,
                data.ledger().revision(), data.craftXp().active());
    }

    /**
     * Enrollment records the owner as taking part; craft jobs themselves are tracked by b7_core, so
     * job commands for an owner without tracking conflict and change nothing.
     */
    static CharacterCraftPolicy.Result prepare(UUID playerId, CharacterTreeOwnerData data,
                                               CharacterCraftContract.Command command, UUID fresh) {
        if (command instanceof CharacterCraftContract.Enroll) {
            CharacterCraftPolicy.State craft = data.craftXp();
            if (craft.revision() > 0L) return new CharacterCraftPolicy.Result(data, false, CharacterCraftContract.Code.COMMITTED, 0L);
            return new CharacterCraftPolicy.Result(data.withCraft(new CharacterCraftPolicy.State(craft.active(), false,
                    Math.addExact(craft.revision(), 1L))), true, CharacterCraftContract.Code.COMMITTED, 0L);
        }
        if (command instanceof CharacterCraftContract.Hold && !held(data)) {
            CharacterCraftPolicy.State craft = data.craftXp();
            return new CharacterCraftPolicy.Result(data.withCraft(new CharacterCraftPolicy.State(craft.active(), true,
                    Math.addExact(craft.revision(), 1L))), true, CharacterCraftContract.Code.COMMITTED, 0L);
        }
        return new CharacterCraftPolicy.Result(data, false, CharacterCraftContract.Code.CONFLICT, 0L);
    }

    static CharacterCraftContract.Code resultCode(CharacterCraftContract.Code code) {
        return code == CharacterCraftContract.Code.COMMITTED ? CharacterCraftContract.Code.CONFLICT : code;
    }

    static CharacterCraftContract.Code installationCode(boolean currentPlayer, boolean authority,
                                                        CharacterProgressionStorage expected,
                                                        CharacterProgressionStorage actual) {
        return currentPlayer && authority && expected == actual ? CharacterCraftContract.Code.COMMITTED
                : CharacterCraftContract.Code.UNKNOWN_AFTER_COMMIT;
    }
}
