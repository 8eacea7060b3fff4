// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api;

/** Whether a shooter aims, and since when (wall-clock milliseconds). */
public record ShooterState(boolean aiming, long aimStartMs) {
}
