/*
 * Four weight categories, from IMPROVISED through LIGHT and MEDIUM to HEAVY.
 */
package com.ixnovik.survival.equipment;

public enum WeightClass {
    IMPROVISED,
    LIGHT,
    MEDIUM,
    HEAVY
}
