/*
 * Names why a badge scan ran; the lowercase name becomes part of the cache's change reason.
 */
package com.ixnovik.survival.badge;

/** Events that trigger a badge inventory scan. */
public enum BadgeInventoryEvent {
    PICKUP, DROP, MOVE, DEATH, RESPAWN, LOGIN, DIMENSION_CHANGE, KEEP_INVENTORY_RESTORE, INVENTORY_MUTATION
}
