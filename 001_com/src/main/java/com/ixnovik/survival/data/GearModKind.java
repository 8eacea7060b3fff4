/*
 * Broader effect groups that GearModProfile.kind() maps each mod category onto.
 */
package com.ixnovik.survival.data;

public enum GearModKind {
    PHYSICAL_PROTECTION,
    LIGHTWEIGHT,
    STAMINA,
    INSULATION,
    COOLING,
    WETNESS_PROTECTION,
    POCKETS,
    NOISE_DAMPENING,
    FALL_PROTECTION,
    SPECIAL
}
