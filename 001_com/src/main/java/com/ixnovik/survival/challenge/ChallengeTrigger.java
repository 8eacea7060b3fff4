/*
 * Lists the kinds of player action that record() looks up in the catalog together with an item id.
 */
package com.ixnovik.survival.challenge;

/** Survival actions that can advance tutorial challenges. */
public enum ChallengeTrigger {
    CRAFTED_ITEM, SMELTED_ITEM, KILLED_ENTITY, COLLECTED_ITEM,
    USED_ITEM, PLACED_BLOCK, BLOCKED_DAMAGE, DRANK_WATER, BLOCK_UPGRADED, FOUND_TRADER
}
