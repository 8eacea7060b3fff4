/*
 * Plays each player's motor tool sounds on the client. Every tick, tick() gets one Input per
 * player and drops voices whose player is gone, has no input or switched tool kind. Then update()
 * moves each remaining voice's state forward. That state picks a looping bed (none, idle, free
 * spin or work) from throttle, contact and an idle delay, then layers start, rev and contact
 * sounds on top, and handles refuel on its own. Every sound is a Follow that tracks its player and
 * fades itself out. Replaced instances are faded rather than stopped, and all voice state lives in
 * the static VOICES map until clear() empties it.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.motor.MotorContact;
import com.ixnovik.survival.motor.MotorFuel;
import com.ixnovik.survival.motor.MotorTools;
import com.ixnovik.survival.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Per-player motor tool voices. Each voice follows its player and layers start, rev, loop,
 * contact and refuel sounds; looping instances fade out instead of cutting off.
 */
final class MotorSoundDirector {
    private MotorSoundDirector() {
    }

    /**
     * Ticks after starting before the idle loop may begin.
     */
    static final int CHAINSAW_START_TICKS = 30;
    static final int AUGER_START_TICKS = 40;

    /**
     * Width of the random pitch range drawn at each rev-up, centred on 1.
     */
    static final float PITCH_SPREAD = 0.1F;

    /**
     * Minimum delay after a rev-down before the idle loop returns.
     */
    static final int REV_DOWN_TICKS = 7;

    /**
     * One shared source for the per-rev pitch draws.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * At most one voice per player, keyed by entity id.
     */
    private static final Map<Integer, Voice> VOICES = new HashMap<>();

    /**
     * One observation of one player's motor tool for the current tick.
     */
    record Input(MotorTools.Kind kind, boolean throttle, @Nullable MotorContact contact,
                 boolean refuelling, boolean dry, boolean fuelled) {
    }

    /**
     * Ends every voice with one-tick fades and plays no stop cue. Refuel is faded here because
     * silence() leaves it alone. The emptied map makes the next tick build fresh voices.
     */
    static void clear() {
        for (Voice voice : VOICES.values()) {
            voice.silence(true);
            if (voice.refuel != null) {
                voice.refuel.fadeOut(1);
            }
        }
        VOICES.clear();
    }

    /**
     * With no level loaded, no player resolves, so every existing voice is dropped before the
     * inputs rebuild them. A voice that survives the first loop always matches its input's kind,
     * so computeIfAbsent never hands update() a voice of the wrong kind.
     */
    static void tick(Minecraft minecraft, long now, Map<Player, Input> inputs) {
        // Drop voices whose player is gone, has no input this tick or switched tool kind;
        // one-shots already started keep playing out.
        Iterator<Map.Entry<Integer, Voice>> it = VOICES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Voice> entry = it.next();
            Voice voice = entry.getValue();
            Player player = minecraft.level != null
                    ? minecraft.level.getEntity(entry.getKey()) instanceof Player resolved ? resolved : null
                    : null;
            Input input = player == null ? null : inputs.get(player);
            if (input != null && input.kind() == voice.kind) {
                continue;
            }
            // A running motor plays its stop cue while the player is still present.
            if (voice.running && player != null && !player.isRemoved()) {
                oneShot(player, voice.kind, ModSounds.MotorCue.STOP, 1.0F);
            }
            // The soft silence gives the longer fades. Rev one-shots are not tracked here and play
            // to their end.
            voice.silence(false);
            if (voice.refuel != null) {
                voice.refuel.fadeOut(2);
            }
            it.remove();
        }

        for (Map.Entry<Player, Input> entry : inputs.entrySet()) {
            Player player = entry.getKey();
            // A new voice takes its kind from this tick's input and starts with running false, so
            // update() begins its start sequence.
            Voice voice = VOICES.computeIfAbsent(player.getId(), id -> new Voice(entry.getValue().kind()));
            update(minecraft, now, player, voice, entry.getValue());
        }
    }

    /**
     * The order matters: refuel first, then the on/off decision, the start sequence, the base-loop
     * choice, recovery of a dropped loop, and last the contact layer. Each step reads fields the
     * earlier steps have just set.
     */
    private static void update(Minecraft minecraft, long now, Player player, Voice voice, Input input) {
        if (input.refuelling() && voice.refuel == null) {
            voice.refuel = follow(player, voice.kind,
                    ModSounds.motor(voice.kind.name(), ModSounds.MotorCue.REFUEL).get(), false, 1.0F, 0);
            voice.refuelSince = now;
        } else if (!input.refuelling() && voice.refuel != null) {
            // A refuel sound that ran long enough plays out; a short one still playing fades.
            if (now - voice.refuelSince < 82 && !voice.refuel.isStopped()) {
                voice.refuel.fadeOut(2);
            }
            voice.refuel = null;
        }

        // Dry or refuelling always switches the motor off, even with the throttle held. Throttle
        // alone turns it on without fuel, so fuelled false, throttle true, dry false gives on.
        boolean on = (input.fuelled() || input.throttle()) && !input.refuelling() && !input.dry();
        if (!on) {
            // The stop cue only plays when refuelling interrupts a running motor.
            if (voice.running && input.refuelling()) {
                oneShot(player, voice.kind, ModSounds.MotorCue.STOP, 1.0F);
            }
            // Clearing running makes the next on tick replay the start sequence and set a new idle
            // delay.
            voice.running = false;
            voice.silence(false);
            return;
        }
        if (!voice.running) {
            voice.running = true;
            // For a chainsaw started at tick 100, idleFrom is 130, so the idle loop waits until
            // then.
            voice.idleFrom = now + (voice.kind == MotorTools.Kind.CHAINSAW ? CHAINSAW_START_TICKS : AUGER_START_TICKS);
            // Starting with the throttle held skips the start one-shot.
            voice.starting = input.throttle() ? null
                    : follow(player, voice.kind,
                    ModSounds.motor(voice.kind.name(), ModSounds.MotorCue.START).get(), false, 1.0F, 0);
        }
        if (input.throttle() && voice.starting != null) {
            // Throttle cancels the start sound and allows the idle loop immediately.
            voice.starting.fadeOut(2);
            voice.starting = null;
            voice.idleFrom = now;
        }

        // Throttle selects the driven loops; otherwise idle once the start delay has passed.
        Base base = input.throttle() ? (input.contact() != null ? Base.WORK : Base.FREE)
                : (now >= voice.idleFrom ? Base.IDLE : Base.NONE);
        if (base != voice.base) {
            // These flags describe the previous base and the new one, so rev sounds fire only when
            // a driven loop starts or ends, not when the loop switches between FREE and WORK.
            boolean driving = voice.base == Base.FREE || voice.base == Base.WORK;
            boolean nowDriving = base == Base.FREE || base == Base.WORK;
            if (nowDriving && !driving) {
                if (voice.revDown != null) {
                    voice.revDown.fadeOut(2);
                }
                voice.revDown = null;
                // The pitch drawn here is shared by the rev sounds and the driven loops.
                voice.pitch = 1.0F - PITCH_SPREAD / 2.0F + RANDOM.nextFloat() * PITCH_SPREAD;
                voice.revUp = follow(player, voice.kind,
                        ModSounds.motor(voice.kind.name(), ModSounds.MotorCue.REV_UP).get(), false, 1.0F, 0, voice.pitch);
            }
            if (driving && !nowDriving) {
                if (voice.revUp != null) {
                    voice.revUp.fadeOut(2);
                }
                voice.revUp = null;
                voice.revDown = follow(player, voice.kind,
                        ModSounds.motor(voice.kind.name(), ModSounds.MotorCue.REV_DOWN).get(), false, 1.0F, 0, voice.pitch);
                // Hold the idle loop back while the rev-down plays.
                voice.idleFrom = Math.max(voice.idleFrom, now + REV_DOWN_TICKS);
                if (base == Base.IDLE) {
                    // Leaving the base at NONE means a later tick sees a plain NONE-to-IDLE change
                    // and starts the idle loop with no rev handling.
                    base = Base.NONE; // idle starts on a later tick
                }
            }
            if (base != voice.base) {
                if (voice.baseLoop != null) {
                    // Switching between the two driven loops fades a little longer.
                    voice.baseLoop.fadeOut(driving && nowDriving ? 3 : 2);
                }
                // The idle loop fades in over 4 ticks and the driven loops over 3. With NONE this
                // stores null.
                voice.baseLoop = baseLoop(player, voice, base, base == Base.IDLE ? 4 : 3);
                voice.base = base;
            }
        }

        // Only checked once the loop is past its first two ticks (see silenced), so a loop that
        // has not started yet is not replaced.
        if (voice.baseLoop != null && voice.baseLoop.silenced(minecraft)) {
            // The sound system dropped the loop: replace it with a fresh instance.
            voice.baseLoop.fadeOut(1);
            // The replacement keeps the current base and pitch and fades in over a short 2 ticks.
            voice.baseLoop = baseLoop(player, voice, voice.base, 2);
        }

        // Contact only counts while the throttle is held.
        MotorContact contact = input.throttle() ? input.contact() : null;
        // The contact layer is rebuilt when the contact changes or its loop was dropped. The
        // attack one-shot plays only on a real change, so a recovered loop resumes without a
        // second attack.
        if (contact != voice.contact || voice.contactLoop != null && voice.contactLoop.silenced(minecraft)) {
            if (voice.contactLoop != null) {
                voice.contactLoop.fadeOut(2);
            }
            voice.contactLoop = null;
            if (contact != null) {
                // A new contact plays its attack one-shot before the contact loop.
                if (contact != voice.contact) {
                    follow(player, voice.kind, ModSounds.motor(voice.kind.name(), contact, true).get(), false, 1.0F, 0);
                }
                voice.contactLoop = follow(player, voice.kind, ModSounds.motor(voice.kind.name(), contact, false).get(), true, 1.0F, 2);
            }
            voice.contact = contact;
        }
    }

    /**
     * Maps the base to its loop cue. NONE yields no instance, which clears the voice's loop. Idle
     * plays at pitch 1 and the driven loops reuse the rev pitch.
     */
    private static @Nullable Follow baseLoop(Player player, Voice voice, Base base, int fadeInTicks) {
        ModSounds.MotorCue cue = switch (base) {
            case IDLE -> ModSounds.MotorCue.IDLE;
            case FREE -> ModSounds.MotorCue.FREE_SPIN;
            case WORK -> ModSounds.MotorCue.WORK;
            case NONE -> null;
        };
        if (cue == null) {
            return null;
        }
        return follow(player, voice.kind, ModSounds.motor(voice.kind.name(), cue).get(), true, 1.0F, fadeInTicks,
                base == Base.IDLE ? 1.0F : voice.pitch);
    }

    /**
     * The instance is not kept, so it cannot be faded and always plays to its end.
     */
    private static void oneShot(Player player, MotorTools.Kind kind, ModSounds.MotorCue cue, float volume) {
        follow(player, kind, ModSounds.motor(kind.name(), cue).get(), false, volume, 0);
    }

    private static Follow follow(Player player, MotorTools.Kind kind, SoundEvent event, boolean looping,
                                 float volume, int fadeInTicks) {
        return follow(player, kind, event, looping, volume, fadeInTicks, 1.0F);
    }

    /**
     * Playback starts at once. The returned handle is what lets callers fade the sound later.
     */
    private static Follow follow(Player player, MotorTools.Kind kind, SoundEvent event, boolean looping,
                                 float volume, int fadeInTicks, float pitch) {
        Follow sound = new Follow(player, kind, event, looping, volume, fadeInTicks, pitch);
        Minecraft.getInstance().getSoundManager().play(sound);
        return sound;
    }

    /**
     * Which looping bed plays under the motor. NONE plays no loop.
     */
    private enum Base { NONE, IDLE, FREE, WORK }

    /**
     * Mutable state for one player's motor. Each Follow field holds the instance playing in that
     * role, or null when none does, so it can be faded when replaced.
     */
    private static final class Voice {
        final MotorTools.Kind kind;
        boolean running;
        /**
         * Tick from which the idle loop may start.
         */
        long idleFrom;
        Base base = Base.NONE;
        @Nullable Follow baseLoop;
        @Nullable MotorContact contact;
        @Nullable Follow contactLoop;
        @Nullable Follow refuel;
        @Nullable Follow starting;
        @Nullable Follow revUp;
        /**
         * The rev-down played when the throttle is released.
         */
        @Nullable Follow revDown;
        /**
         * Tick at which the current refuel sound began; update() compares its age with 82 ticks.
         */
        long refuelSince;
        /**
         * Pitch drawn at the rev-up, used by the rev sounds and the driven loops. The idle loop
         * plays at 1.
         */
        float pitch = 1.0F;

        Voice(MotorTools.Kind kind) {
            this.kind = kind;
        }

        /**
         * Hard fades take 1 tick and soft ones take 2 to 4. Resetting base and contact makes the
         * next update rebuild the loops from scratch. Refuel, the rev sounds and running are left
         * untouched.
         */
        void silence(boolean hard) {
            if (baseLoop != null) {
                baseLoop.fadeOut(hard ? 1 : 3);
            }
            if (contactLoop != null) {
                contactLoop.fadeOut(hard ? 1 : 2);
            }
            if (starting != null) {
                starting.fadeOut(hard ? 1 : 4);
            }
            baseLoop = null;
            contactLoop = null;
            starting = null;
            base = Base.NONE;
            contact = null;
        }
    }

    /**
     * A sound pinned to {@code actor} that tracks its position and can fade in and out.
     */
    static final class Follow extends AbstractTickableSoundInstance {
        private final Player actor;
        private final MotorTools.Kind kind;
        /**
         * Target volume reached after the fade-in.
         */
        private final float full;
        private final int fadeIn;
        private int age;
        /**
         * -1 means no fade-out has been requested yet.
         */
        private int fadeOutTicks = -1;
        private float fadeOutFrom;
        private int fadeOutAge;

        private Follow(Player actor, MotorTools.Kind kind, SoundEvent event, boolean looping, float volume,
                       int fadeIn, float pitch) {
            super(event, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.actor = actor;
            this.kind = kind;
            this.full = volume;
            this.fadeIn = fadeIn;
            this.looping = looping;
            this.delay = 0;
            // Instances that fade in begin almost silent and ramp up in tick().
            this.volume = fadeIn > 0 ? 0.0001F : volume;
            this.pitch = pitch;
            this.x = actor.getX();
            this.y = actor.getY();
            this.z = actor.getZ();
        }

        /**
         * Wind the instance down over {@code ticks} and stop it. Only the first call takes effect.
         */
        void fadeOut(int ticks) {
            if (fadeOutTicks < 0) {
                // fadeOutFrom records the current volume, so a fade that starts during a fade-in
                // goes down from the level already reached.
                this.fadeOutTicks = Math.max(1, ticks);
                this.fadeOutFrom = volume;
                this.fadeOutAge = 0;
            }
        }

        /**
         * Whether the sound system is no longer playing this instance after its first ticks.
         */
        boolean silenced(Minecraft minecraft) {
            return age > 2 && !minecraft.getSoundManager().isActive(this);
        }

        @Override
        public void tick() {
            age++;
            // A gone player also counts as a tool change, so loops fade while one-shots keep
            // playing.
            boolean gone = actor.isRemoved() || !actor.isAlive();
            // Loops fade when the player is gone or no longer holds this tool kind; one-shots play out.
            if ((gone || MotorFuel.kind(actor.getMainHandItem()) != kind) && looping) {
                fadeOut(2);
            }
            // Once the player is gone, the sound stays at their last known position.
            if (!gone) {
                x = actor.getX();
                y = actor.getY();
                z = actor.getZ();
            }
            if (fadeOutTicks >= 0) {
                fadeOutAge++;
                // With fadeOutFrom 1 and 2 ticks, the volume is 0.5 on the first tick, then 0 on
                // the second, where the sound stops.
                volume = fadeOutFrom * Math.max(0.0F, 1.0F - (float) fadeOutAge / fadeOutTicks);
                if (fadeOutAge >= fadeOutTicks) {
                    stop();
                }
            } else if (fadeIn > 0 && age <= fadeIn) {
                // With full 1 and fadeIn 4, the volume runs 0.25, 0.5, 0.75 and then 1.0 at age 4.
                volume = Math.max(0.0001F, full * age / fadeIn);
            } else {
                volume = full;
            }
        }
    }
}
