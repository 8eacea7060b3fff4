/*
 * Tells listeners about a melee hit on a target: whether it was judged critical and which damage
 * multiplier applies. The critical flag is fixed at construction, while the multiplier can be
 * overwritten.
 */
package de.calsator.neofab.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Ob ein Nahkampftreffer kritisch ist und mit welchem Faktor er dann zählt. */
public class CriticalHitEvent extends PlayerEvent {
    private final Entity target;
    /**
     * Starts at the caller's value; setDamageMultiplier replaces it rather than scaling it, so the
     * last listener to set it decides.
     */
    private float dmgMultiplier;
    private final boolean isCriticalHit;

    public CriticalHitEvent(Player player, Entity target, float dmgMultiplier, boolean isCriticalHit) {
        super(player);
        this.target = target;
        this.dmgMultiplier = dmgMultiplier;
        this.isCriticalHit = isCriticalHit;
    }

    public Entity getTarget() {
        return target;
    }

    public float getDamageMultiplier() {
        return dmgMultiplier;
    }

    public void setDamageMultiplier(float dmgMultiplier) {
        this.dmgMultiplier = dmgMultiplier;
    }

    public boolean isCriticalHit() {
        return isCriticalHit;
    }
}
