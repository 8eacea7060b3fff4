/*
 * Underlayer positions a climate profile may claim, kept apart from outer armor slots.
 */
package com.ixnovik.survival.equipment;

public enum ClimateSlot {
    HAT_LINER,
    BASE_LAYER,
    GLOVE_LINER,
    SOCKS
}
