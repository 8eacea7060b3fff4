/*
 * Whether schema-1 owners may be released into trees: only while b7_core's progression API routes
 * to this mod, since released trees are read through it. CharacterCoreBridge reports binding and
 * closing.
 */
package de.ixvenia.pathweaver.progression;

public final class CharacterTreeReleaseReadiness {
    private static volatile Status status = Status.CONSUMERS_UNAVAILABLE;

    private CharacterTreeReleaseReadiness() {}

    public static Status current() {
        return status;
    }

    static void set(Status next) {
        status = next;
    }

    public enum Status { READY, CONSUMERS_UNAVAILABLE }
}
