// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer.prediction;

/** Counts the block changes the client predicts ahead of the server. */
public class BlockStatePredictionHandler implements AutoCloseable {
    private int currentSequenceNr;
    private boolean isPredicting;

    /** Opens the next prediction (a client action the server answers under its sequence number). */
    public BlockStatePredictionHandler startPredicting() {
        currentSequenceNr++;
        isPredicting = true;
        return this;
    }

    @Override
    public void close() {
        isPredicting = false;
    }

    public int currentSequence() {
        return currentSequenceNr;
    }

    public boolean isPredicting() {
        return isPredicting;
    }
}
