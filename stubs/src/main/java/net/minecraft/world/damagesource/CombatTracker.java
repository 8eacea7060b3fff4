// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/** Tracks the recent damage a living entity took; the stand-in keeps only whether it is in combat. */
public class CombatTracker {
    private final LivingEntity mob;
    private boolean inCombat;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    /** The first damage a living entity takes puts it in combat. */
    public void recordDamage(DamageSource source, float damage) {
        if (!inCombat && mob.isAlive()) {
            inCombat = true;
            mob.onEnterCombat();
        }
    }
}
