/*
 * Tracks timed afflictions on living entities in one static map, keyed by entity identity. apply
 * records the game time at which each kind ends and installs transient attribute modifiers, or
 * raises fire ticks for burn. active and ownBurn only read that record. tick must be called
 * regularly: it ends expired kinds by removing their modifiers and drops entities that are dead,
 * removed or no longer afflicted. clearAll strips every modifier and empties the map, which is
 * unsynchronized, so all calls must come from one thread.
 */
package com.ixnovik.survival.weaponmod;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Server-side state of weapon-mod afflictions on living entities.
 * Stun, knockdown and shred are timed transient {@link AttributeModifier}s;
 * burn refreshes Minecraft's fire ticks. The same mechanism is used for
 * players and mobs.
 */
public final class WeaponModAfflictions {

    /**
     * A kind's ordinal is its slot in State.until, so every array access in this class indexes by
     * ordinal.
     */
    public enum Kind {
        STUN,
        KNOCKDOWN,
        SHRED,
        BURN,
        NO_HEAL
    }

    // durations / magnitudes (gameplay tuning)
    public static final int STUN_TICKS = 80;                 // 4 s
    public static final int KNOCKDOWN_TICKS = 80;            // 4 s
    public static final int SHRED_TICKS = 400;               // 20 s
    /** Burn refreshes Minecraft's fire ticks instead of a DOT amount. */
    public static final int BURN_TICKS = 200;                // 10 s per application
    /**
     * This evaluates to 0.2 × 1.5 = 0.3.
     */
    public static final double BURN_PER_SECOND = 0.2D * 1.5D;
    public static final float BURN_DAMAGE_FACTOR = 0.3F;
    /**
     * This is applied as ADD_MULTIPLIED_TOTAL, so the final armor value is multiplied by 0.8; for
     * example, 10 armor becomes 8.
     */
    public static final double SHRED_ARMOR = -0.20D;

    // Stable identifiers for the transient modifiers
    private static final Identifier STUN_SPEED = DtcSurvivalMod.id("weapon_mod_stun_speed");
    private static final Identifier STUN_ATTACK = DtcSurvivalMod.id("weapon_mod_stun_attack");
    private static final Identifier KNOCKDOWN_SPEED = DtcSurvivalMod.id("weapon_mod_knockdown_speed");
    private static final Identifier KNOCKDOWN_JUMP = DtcSurvivalMod.id("weapon_mod_knockdown_jump");
    private static final Identifier SHRED_ARMOR_ID = DtcSurvivalMod.id("weapon_mod_shred_armor");

    /** The afflicted + when which affliction ends (gameTime). */
    private static final Map<LivingEntity, State> ACTIVE = new IdentityHashMap<>();

    private WeaponModAfflictions() {
    }

    /**
     * Apply an affliction for {@code ticks} (refreshes an already running one).
     * Server side. For BURN: refreshes Minecraft's fire ticks.
     */
    public static void apply(LivingEntity target, Kind kind, int ticks) {
        // Dead targets and non-positive durations record nothing and install nothing.
        if (target == null || !target.isAlive() || ticks <= 0) {
            return;
        }
        long now = target.level().getGameTime();
        State state = ACTIVE.computeIfAbsent(target, t -> new State());
        // The later end always wins, so a shorter reapplication never cuts a running effect. For
        // example, with an end of 1300, now 1000 and 80 ticks, the new candidate is 1080 and 1300
        // is kept.
        state.until[kind.ordinal()] = Math.max(state.until[kind.ordinal()], now + ticks);

        if (kind == Kind.STUN) {
            // With ADD_MULTIPLIED_TOTAL the final value is multiplied by (1 + amount). Movement
            // speed becomes 0.2× and attack speed 0.5×.
            modify(target, Attributes.MOVEMENT_SPEED, STUN_SPEED, -0.80D);
            modify(target, Attributes.ATTACK_SPEED, STUN_ATTACK, -0.50D);
        } else if (kind == Kind.KNOCKDOWN) {
            // An amount of -1.0 multiplies the final value by 0. Stun and knockdown use different
            // ids, so both can be present on movement speed at once.
            modify(target, Attributes.MOVEMENT_SPEED, KNOCKDOWN_SPEED, -1.0D);
            modify(target, Attributes.JUMP_STRENGTH, KNOCKDOWN_JUMP, -1.0D);
        } else if (kind == Kind.SHRED) {
            modify(target, Attributes.ARMOR, SHRED_ARMOR_ID, SHRED_ARMOR);
        } else if (kind == Kind.BURN) {
            // fireUntil keeps the latest burn end apart from until, so ownBurn can test fire ticks
            // against it. The fire-ticks call only raises them and never shortens a longer fire.
            state.fireUntil = Math.max(state.fireUntil, now + ticks);
            target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), ticks));
        }
    }

    /**
     * This is true only while the stored end is strictly after the current game time. It is false
     * for untracked entities and for kinds that tick has zeroed.
     */
    public static boolean active(LivingEntity target, Kind kind) {
        State state = ACTIVE.get(target);
        return state != null && state.until[kind.ordinal()] > target.level().getGameTime();
    }

    /**
     * True only while our weapon mod set this fire. Lava and fire ticks
     * beyond the ones we applied do not count.
     */
    public static boolean ownBurn(LivingEntity target) {
        State state = ACTIVE.get(target);
        if (state == null) {
            return false;
        }
        long now = target.level().getGameTime();
        // Fire counts as ours only if it does not exceed what our burn can still explain, with one
        // tick of slack. For example, with fireUntil 1200 and now 1100 the limit is 101 ticks; 300
        // ticks of fire from another source fails the test.
        return state.until[Kind.BURN.ordinal()] > now
                && !target.isInLava()
                && target.getRemainingFireTicks() <= (state.fireUntil - now) + 1L;
    }

    // --- tick: end-of-effect + cleanup ---

    static void tick() {
        // The loop iterates over a copy because entries are removed from ACTIVE inside it, which
        // would otherwise break the iteration.
        for (Map.Entry<LivingEntity, State> entry : new ArrayList<>(ACTIVE.entrySet())) {
            LivingEntity entity = entry.getKey();
            State state = entry.getValue();
            // A dead or removed entity loses all its modifiers at once and is forgotten.
            if (entity.isRemoved() || !entity.isAlive()) {
                clear(entity);
                ACTIVE.remove(entity);
                continue;
            }
            long now = entity.level().getGameTime();
            // Burn: extinguished fire ticks end it prematurely
            if (state.until[Kind.BURN.ordinal()] > now && entity.getRemainingFireTicks() <= 0) {
                // Setting the end to now, rather than to zero, lets the loop below see the burn as
                // expired and end it in this same pass.
                state.until[Kind.BURN.ordinal()] = now;
            }
            boolean any = false;
            for (Kind kind : Kind.values()) {
                // A value of zero means the kind was never set or has already ended. A nonzero
                // past end triggers end exactly once and is then zeroed.
                if (state.until[kind.ordinal()] > now) {
                    any = true;
                } else if (state.until[kind.ordinal()] != 0L) {
                    state.until[kind.ordinal()] = 0L;
                    end(entity, kind);
                }
            }
            // A later apply creates a fresh State, so fireUntil starts from zero again.
            if (!any) {
                ACTIVE.remove(entity);
            }
        }
    }

    /**
     * This runs end for every kind on every tracked entity, then empties the map in one step.
     */
    static void clearAll() {
        for (LivingEntity entity : new ArrayList<>(ACTIVE.keySet())) {
            clear(entity);
        }
        ACTIVE.clear();
    }

    /**
     * Every kind is ended without checking whether it was running.
     */
    private static void clear(LivingEntity entity) {
        for (Kind kind : Kind.values()) {
            end(entity, kind);
        }
    }

    /**
     * This undoes exactly the modifiers that apply installed for the kind. Burn leaves the
     * entity's fire ticks alone.
     */
    private static void end(LivingEntity entity, Kind kind) {
        if (kind == Kind.STUN) {
            remove(entity, Attributes.MOVEMENT_SPEED, STUN_SPEED);
            remove(entity, Attributes.ATTACK_SPEED, STUN_ATTACK);
        } else if (kind == Kind.KNOCKDOWN) {
            remove(entity, Attributes.MOVEMENT_SPEED, KNOCKDOWN_SPEED);
            remove(entity, Attributes.JUMP_STRENGTH, KNOCKDOWN_JUMP);
        } else if (kind == Kind.SHRED) {
            remove(entity, Attributes.ARMOR, SHRED_ARMOR_ID);
        }
        // BURN: nothing to remove — the fire self-extinguishes
    }

    // --- attribute helpers (ADD_MULTIPLIED_TOTAL) ---

    private static void modify(LivingEntity entity, net.minecraft.core.Holder<Attribute> attribute, Identifier id, double amount) {
        // An entity that lacks the attribute silently gets no modifier.
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.getModifier(id);
        // The modifier is rebuilt only when it is missing or differs in amount or operation, so
        // repeated hits do not churn it. The old modifier is removed first because each id holds a
        // single modifier.
        if (existing == null || existing.amount() != amount || existing.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
            instance.removeModifier(id);
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void remove(LivingEntity entity, net.minecraft.core.Holder<Attribute> attribute, Identifier id) {
        // Removal is skipped when the entity has no such attribute.
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * until holds, per kind ordinal, the game time the kind ends, with 0 meaning not running.
     * fireUntil holds the latest burn end and is never reset by tick.
     */
    private static final class State {
        final long[] until = new long[Kind.values().length];
        long fireUntil;
    }
}
