/*
 * The two respawn options a player chooses between.
 */
package com.ixnovik.survival.respawn;

/** The respawn option a player can choose. */
public enum RespawnChoice {
    BED,
    RECOVERY
}
