/*
 * Captures a server-side snapshot of a living entity that carries the stun effect read through
 * BrawlingStunApi, and lets later code confirm that nothing it can observe has changed since.
 * capture records the tick, game time, position, health, absorption, the exact effect instance and
 * its duration. current reads the effect again and reruns the same exact-match test. Because the
 * tick and game time must match, a snapshot only holds within the tick it was taken in, and only
 * on the server thread.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.BrawlingStunApi;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class ClubStunTarget {
    private ClubStunTarget() {}

    /**
     * Returns null unless the entity is a living, alive, non-removed entity on a ServerLevel, the
     * call runs on the server thread, and UnseenOpeningRules accepts the entity's class name and
     * fire state.
     */
    static Observation capture(Entity entity)
    {
        if (!(entity instanceof LivingEntity target) || !(target.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread() || !target.isAlive() || target.isRemoved()
                || !UnseenOpeningRules.safePrimaryEntry(
                        target.getClass().getName(), target.isOnFire())) return null;
        int tick = target.tickCount;
        long gameTime = level.getGameTime();
        Vec3 pos = target.position();
        float health = target.getHealth();
        float absorption = target.getAbsorptionAmount();
        MobEffectInstance effect = read(target);
        // With no existing stun effect there is nothing to track, so no observation is made.
        if (effect == null) return null;
        Observation candidate = new Observation(target, level, tick, gameTime, pos,
                health, absorption, effect, effect.getDuration());
        // The new candidate goes through the same test used later, so an effect with amplifier
        // above 0 or a duration outside 1 to 80 ticks yields null here as well.
        return local(candidate) ? candidate : null;
    }

    static boolean current(Observation candidate) {
        // Holds only if the effect read now is the very same instance that was captured, not just
        // an equal one.
        return candidate != null && local(candidate)
                && read(candidate.target()) == candidate.effect() && local(candidate);
    }

    /**
     * Health and absorption are compared by bit pattern, so 0.0 and -0.0 count as different and a
     * NaN matches only an identical NaN. The effect must also be exactly of class
     * MobEffectInstance and still be the entity's current instance for that effect type.
     */
    private static boolean local(Observation candidate) {
        LivingEntity target = candidate.target();
        MobEffectInstance effect = candidate.effect();
        return candidate.level().getServer().isSameThread()
                && target.level() == candidate.level() && target.isAlive()
                && !target.isRemoved() && target.tickCount == candidate.tick()
                && UnseenOpeningRules.safePrimaryEntry(
                        target.getClass().getName(), target.isOnFire())
                && target.level().getGameTime() == candidate.gameTime()
                && target.position().equals(candidate.position())
                && Float.floatToIntBits(target.getHealth())
                        == Float.floatToIntBits(candidate.health())
                && Float.floatToIntBits(target.getAbsorptionAmount())
                        == Float.floatToIntBits(candidate.absorption())
                && effect.getClass() == MobEffectInstance.class
                && effect.getAmplifier() == 0 && candidate.duration() > 0
                && candidate.duration() <= 80
                && effect.getDuration() == candidate.duration()
                && target.getEffect(effect.getEffect()) == effect;
    }

    /**
     * Delegates to BrawlingStunApi.readExisting; a null result is treated by capture as no stun.
     */
    private static MobEffectInstance read(LivingEntity target) {
        return BrawlingStunApi.readExisting(target);
    }

    record Observation(LivingEntity target, ServerLevel level, int tick, long gameTime,
            Vec3 position, float health, float absorption, MobEffectInstance effect,
            int duration) {}
}
