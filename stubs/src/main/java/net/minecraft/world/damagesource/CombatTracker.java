// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/** Tracks the recent damage a living entity took. */
public class CombatTracker {
    private final LivingEntity mob;
    private boolean inCombat;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void recordDamage(DamageSource source, float damage) {
        inCombat = true;
    }

    public boolean isInCombat() { return inCombat; }

    public LivingEntity getMob() { return mob; }
}
