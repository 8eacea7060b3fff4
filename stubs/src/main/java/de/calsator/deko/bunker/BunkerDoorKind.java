// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.calsator.deko.bunker;

/** One kind of bunker door: its size, whether it is mechanical, and its motion timing. */
public record BunkerDoorKind(String id, boolean mechanical, int width, int height, Motion motion) {
    /**
     * Tick marks of a door's motion: opening unlocks until unlockEnd, then moves from moveStart to
     * moveEnd; closing moves the same way and then locks until lockEnd.
     */
    public record Motion(int unlockEnd, int moveStart, int moveEnd, int lockEnd) {
        public int totalTicks(boolean opening) {
            return opening ? moveEnd : lockEnd;
        }
    }
}
