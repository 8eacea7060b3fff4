// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.blockhp;

/** The melee values b7_core's reference table holds for one weapon. */
public record MeleeReference(String id, double baseDamage, double powerEntityMultiplier, int attacksPerMinute,
                             int powerAttacksPerMinute, double stamina, double powerStamina) {
    /** Entity damage at this scale, for a normal or a power hit. */
    public double entityDamage(double scale, boolean power) {
        return baseDamage * scale * (power ? powerEntityMultiplier : 1.0);
    }
}
