/*
 * Fixed set of weapon categories, from melee tools and bows to firearm types.
 */
package com.ixnovik.survival.weapon;

public enum WeaponClass {
    FIST,
    CLUB,
    SWORD,
    AXE,
    SPEAR,
    MACE,
    TRIDENT,
    BOW,
    CROSSBOW,
    CLEAVER,
    HACKSAW,
    HAMMER,
    SKINNING_KNIFE,
    PISTOL,
    RIFLE,
    SHOTGUN,
    SUBMACHINE_GUN,
    MACHINE_GUN,
    SNIPER,
    LAUNCHER
}
