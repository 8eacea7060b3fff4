// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.port;

/** The older port's kinetic weapon component. */
public record KineticWeapon(int contactCooldownTicks, int delayTicks, float damageMultiplier, float forwardMovement) {
}
