/*
 * Weapon traits as plain constants, with no data or behavior.
 */
package com.ixnovik.survival.weaponmod;

public enum WeaponTrait {

	MELEE,
	TOOL,
	KNIFE,
	MACHETE,
	AXE,
	SHOVEL,
	CLUB,
	LONG_SHAFT,
	BRAWLER,
	SPEAR,
	BLADE,
	ELECTRO,
	NO_BLADES,
	NO_STUN_EFFECT,
	WEIGHTED,
	MOTOR
}
