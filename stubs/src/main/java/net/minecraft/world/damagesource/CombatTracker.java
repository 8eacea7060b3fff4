// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/** Tracks the recent damage a living entity took; the stand-in records none. */
public class CombatTracker {
    public CombatTracker(LivingEntity mob) {
    }

    public void recordDamage(DamageSource source, float damage) {
    }
}
