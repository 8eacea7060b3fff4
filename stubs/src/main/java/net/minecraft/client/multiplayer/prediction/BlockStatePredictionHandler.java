// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer.prediction;

/** Counts the block changes the client predicts ahead of the server. */
public class BlockStatePredictionHandler {
    private int currentSequenceNr;
    private boolean isPredicting;

    public int currentSequence() {
        return currentSequenceNr;
    }

    public boolean isPredicting() {
        return isPredicting;
    }
}
