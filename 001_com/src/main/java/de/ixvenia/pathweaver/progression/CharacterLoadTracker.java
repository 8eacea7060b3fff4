/*
 * The per-player load state behind CharacterLoadProvenance.Access. A player is NEVER_LOADED until
 * its saved record is read; begin inspects that record and observes what it held, complete checks
 * the observation against the attachments actually deserialized, and from then on every owner
 * commit and every copy to a replacement player carries the observation forward. A fresh player
 * without a saved record is confirmed through CharacterLoadProvenance.freshObservation.
 */
package de.ixvenia.pathweaver.progression;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;

public final class CharacterLoadTracker {
    private CharacterLoadProvenance.State state = CharacterLoadProvenance.State.NEVER_LOADED;
    private CharacterLoadProvenance.State inspected;
    private CharacterLoadProvenance.ReleaseLoad load;
    private CharacterLoadProvenance.ReleaseObservation observation = CharacterLoadProvenance.ReleaseObservation.blocked();

    public CharacterLoadProvenance.State state() {
        return state;
    }

    public void begin(ServerPlayer player, ValueInput input) {
        state = CharacterLoadProvenance.State.LOADING;
        inspected = CharacterLoadProvenance.inspect(input);
        load = CharacterLoadProvenance.observeRelease(player, input);
        observation = CharacterLoadProvenance.ReleaseObservation.blocked();
    }

    /** Only a load that began completes; the state becomes what the record was inspected as. */
    public void complete(ServerPlayer player) {
        if (state != CharacterLoadProvenance.State.LOADING) return;
        observation = load == null ? CharacterLoadProvenance.ReleaseObservation.blocked() : load.complete(player);
        state = inspected;
        load = null;
        inspected = null;
    }

    /** A replacement player (respawn, return from the End) takes over the source's state and observation. */
    public void cloneFrom(ServerPlayer self, ServerPlayer source) {
        observation = CharacterLoadProvenance.clonedObservation(source, self);
        state = ((CharacterLoadProvenance.Access) source).dtc$characterLoadState();
    }

    public void confirmFresh(ServerPlayer player) {
        observation = CharacterLoadProvenance.freshObservation(player);
    }

    public CharacterLoadProvenance.ReleaseObservation observation() {
        return observation;
    }

    public void ownerCommitted(CharacterProgressionStorage before, CharacterProgressionStorage after) {
        observation = observation.afterOwnerCommit(before, after);
    }
}
