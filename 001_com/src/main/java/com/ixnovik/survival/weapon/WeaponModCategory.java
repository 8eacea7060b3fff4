/*
 * Fixed mod categories a definition may allow; its slot cap cannot exceed how many it allows.
 */
package com.ixnovik.survival.weapon;

/**
 * Audited DTC mod buckets. There is no broad {@code ANY}/fallback value.
 */
public enum WeaponModCategory {
    BLADE,
    HEAD,
    TIP,
    SHAFT,
    GRIP,
    BALANCE,
    REINFORCEMENT,
    STRING,
    LIMBS,
    OPTIC,
    STOCK,
    MUZZLE,
    MAGAZINE,
    LASER
}
