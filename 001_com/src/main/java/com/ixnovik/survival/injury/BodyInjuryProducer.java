/*
 * Follows one unarmed zombie melee hit on a connected server player through the nested damage
 * pipeline and rolls an injury contact only when real health was lost. attack captures a snapshot
 * Frame and stores it in a thread-local for the duration of the attack action. The hooks living,
 * incoming, actualDelegate, actualBody and health wrap the inner damage steps; each one advances
 * the frame's BodyInjuryAttempt. When a stage fails, the hook invalidates the attempt and hides
 * the frame from nested calls for the duration of its action, then puts the frame back. After the
 * action, a successful claim on a still-current frame calls BodyInjuryService.contact.
 */
package com.ixnovik.survival.injury;

import com.ixnovik.survival.mixin.LivingDamageContainerAccessor;

import java.util.Stack;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

public final class BodyInjuryProducer {
    /**
     * The frame of the attack now running on this thread. The hooks read it, and attack's finally
     * removes it.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private BodyInjuryProducer() {
    }

    public static boolean attack(Mob attacker, Entity target, ServerLevel level, DamageSource source,
                                 float damage, BooleanSupplier action) {
        Frame parent = ACTIVE.get();
        // A re-entrant attack on the same thread spoils the outer attempt, and the inner attack
        // runs with no frame of its own.
        if (parent != null) {
            parent.attempt.invalidate();
            return action.getAsBoolean();
        }
        Frame frame = capture(attacker, target, level, source, damage);
        if (frame == null) {
            return action.getAsBoolean();
        }
        ACTIVE.set(frame);
        try {
            boolean accepted = action.getAsBoolean();
            // current() is checked again so that any change of tick, player state or zombie since
            // capture blocks the contact even when every stage passed.
            if (frame.attempt.claim(accepted) && frame.current()) {
                BodyInjuryService.contact(frame.player, frame::current);
            }
            return accepted;
        } finally {
            ACTIVE.remove();
        }
    }

    private static Frame capture(Mob attacker, Entity target, ServerLevel level,
                                 DamageSource source, float damage) {
        try {
            // Only a zombie with an empty weapon slot qualifies, hitting a ServerPlayer in the
            // same level with finite positive damage and a MOB_ATTACK source whose causing and
            // direct entity are both that zombie.
            if (!(attacker instanceof Zombie zombie) || !(target instanceof ServerPlayer player)
                    || !Float.isFinite(damage) || damage <= 0.0F || player.level() != level
                    || zombie.level() != level || !BodyInjuryService.actor(player)
                    || !source.is(DamageTypes.MOB_ATTACK) || source.getEntity() != zombie
                    || source.getDirectEntity() != zombie || !zombie.getWeaponItem().isEmpty()) {
                return null;
            }
            Frame frame = new Frame(zombie, player, level, source);
            // The frame can be stale from the start, for example when generation returned null
            // because the token map was full, so sameGeneration fails.
            return frame.current() ? frame : null;
        } catch (LinkageError | RuntimeException failure) {
            return null;
        }
    }

    public static boolean living(LivingEntity victim, DamageSource source,
                                 BooleanSupplier action) {
        Frame frame = ACTIVE.get();
        boolean framed = frame != null && frame.current();
        // enter accepts only the first call and only for the captured player and source. A second
        // living call, or one for another entity, fails here.
        boolean entered = framed && frame.attempt.enter(victim, source);
        if (!entered) {
            if (frame != null) {
                frame.attempt.invalidate();
            }
            // With the frame removed, nested hooks inside the action see no frame and cannot
            // advance a spoiled attempt. The finally puts the frame back for the outer call chain.
            ACTIVE.remove();
        }
        try {
            return action.getAsBoolean();
        } finally {
            if (frame != null) {
                ACTIVE.set(frame);
            }
        }
    }

    public static boolean incoming(LivingEntity victim, DamageContainer container,
                                   BooleanSupplier action) {
        Frame frame = ACTIVE.get();
        if (frame != null) {
            try {
                // bind succeeds only once, after enter, and only with a non-null container.
                if (!frame.current() || !frame.attempt.bind(
                        victim, container.getSource(), container)) {
                    frame.attempt.invalidate();
                } else {
                    // Kept so that health can check that the victim's innermost damage container
                    // is the one bound here.
                    frame.container = container;
                }
            } catch (LinkageError | RuntimeException failure) {
                frame.attempt.invalidate();
            }
        }
        // The wrapped action always runs; the hook only changes the attempt.
        return action.getAsBoolean();
    }

    public static void actualDelegate(LivingEntity victim, DamageSource source,
                                      Runnable action) {
        Frame frame = ACTIVE.get();
        boolean opened = frame != null && frame.current()
                && frame.attempt.openActual(victim, source);
        if (!opened) {
            if (frame != null) {
                frame.attempt.invalidate();
            }
            ACTIVE.remove();
        }
        try {
            action.run();
        } finally {
            if (frame != null) {
                // In the finally, so the attempt is marked closed even if the action throws.
                // Health changes after this point fail beforeHealth.
                frame.attempt.closeActual();
                ACTIVE.set(frame);
            }
        }
    }

    public static void actualBody(LivingEntity victim, DamageSource source,
                                  Runnable action) {
        Frame frame = ACTIVE.get();
        boolean entered = frame != null && frame.current()
                && frame.attempt.enterActual(victim, source);
        if (!entered) {
            if (frame != null) {
                frame.attempt.invalidate();
            }
            ACTIVE.remove();
        }
        try {
            action.run();
        } finally {
            if (frame != null) {
                ACTIVE.set(frame);
            }
        }
    }

    /**
     * Wraps a health write. With no frame it just writes. Otherwise the top of the victim's
     * damage-container stack must be the bound container, and the attempt must accept beforeHealth
     * before the old health is read. The write then always happens, and afterHealth compares old
     * and new health and checks again that the same container is on top. Any health write while
     * framed that is not safe, such as a second write or one outside the actual step, invalidates
     * the attempt.
     */
    public static void health(LivingEntity victim, float value, Consumer<Float> setter) {
        Frame frame = ACTIVE.get();
        if (frame == null) {
            setter.accept(value);
            return;
        }
        Stack<DamageContainer> stack = null;
        boolean safe = false;
        float before = Float.NaN;
        try {
            // Reads the victim's damage-container stack through the accessor interface; a failed
            // cast lands in the catch.
            stack = ((LivingDamageContainerAccessor) victim).dtc$damageContainers();
            safe = frame.current() && stack != null && !stack.empty()
                    && stack.peek() == frame.container
                    && frame.attempt.beforeHealth(victim, frame.container);
            if (safe) {
                before = victim.getHealth();
            }
        } catch (LinkageError | RuntimeException failure) {
            frame.attempt.invalidate();
        }
        // The health value is applied even when the checks failed; only the recording is skipped.
        setter.accept(value);
        try {
            if (safe) {
                frame.attempt.afterHealth(before, victim.getHealth(), frame.current()
                        && stack != null && !stack.empty()
                        && stack.peek() == frame.container);
            } else {
                frame.attempt.invalidate();
            }
        } catch (LinkageError | RuntimeException failure) {
            frame.attempt.invalidate();
        }
    }

    /**
     * A snapshot taken when the attack starts: identities, the connection, the generation token
     * and three tick counters. current() compares live state against it.
     */
    private static final class Frame {
        final Zombie zombie;
        final ServerPlayer player;
        final ServerLevel level;
        final DamageSource source;
        /**
         * The stack object is stored so that swapping the weapon item between stages makes the
         * frame stale.
         */
        final ItemStack weapon;
        final Object connection;
        /**
         * Token from BodyInjuryService; death, logout, clone and respawn remove it, so a frame
         * from before such an event never matches again.
         */
        final Object generation;
        final long time;
        final int tick;
        final int playerTick;
        final BodyInjuryAttempt attempt;
        DamageContainer container;

        Frame(Zombie zombie, ServerPlayer player, ServerLevel level, DamageSource source) {
            this.zombie = zombie;
            this.player = player;
            this.level = level;
            this.source = source;
            weapon = zombie.getWeaponItem();
            connection = player.connection;
            generation = BodyInjuryService.generation(player);
            time = level.getGameTime();
            tick = level.getServer().getTickCount();
            playerTick = player.tickCount;
            attempt = new BodyInjuryAttempt(player, source);
        }

        /**
         * Any advance of game time, server tick or player tick makes the frame stale, so every
         * stage must happen within one tick. A thrown check invalidates the attempt for good.
         */
        boolean current() {
            try {
                return attempt.valid() && BodyInjuryService.actor(player) && player.level() == level
                        && player.connection == connection
                        && BodyInjuryService.sameGeneration(player, generation)
                        && level.getGameTime() == time
                        && level.getServer().getTickCount() == tick
                        && player.tickCount == playerTick
                        && zombie.level() == level && zombie.isAlive() && !zombie.isRemoved()
                        && level.getEntity(zombie.getUUID()) == zombie
                        && zombie.getWeaponItem() == weapon && weapon.isEmpty()
                        && source.is(DamageTypes.MOB_ATTACK) && source.getEntity() == zombie
                        && source.getDirectEntity() == zombie && attempt.valid();
            } catch (LinkageError | RuntimeException failure) {
                attempt.invalidate();
                return false;
            }
        }
    }
}
