/*
 * Raises the damage of a single arrow hit when a player who has learned the night bow book effect
 * shoots a mob at night with a resolved bow or crossbow weapon. hit wraps the hit handling in a
 * thread-local frame that snapshots the arrow, target, owner, books and weapon. observedBasis
 * records a basis value during that handling, and hurt applies the bonus once to the matching
 * arrow's damage before handing it to the delegate. Any change to the snapshot, a nested hit, or
 * an exception leaves the damage at its original amount.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.specialbook.NightBowRules;
import com.ixnovik.survival.specialbook.SpecialBookEffectKind;
import com.ixnovik.survival.specialbook.ThemedBookContext;
import com.ixnovik.survival.weapon.WeaponClass;
import com.ixnovik.survival.weapon.WeaponProfileResolver;
import com.ixnovik.survival.weapon.WeaponResolution;

import java.util.function.DoubleFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.item.ItemStack;

public final class NightBowHit {
    /**
     * Frame of the hit currently running on this thread; null outside hit.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private NightBowHit() {
    }

    public static void hit(AbstractArrow arrow, Entity target, Runnable action) {
        Frame previous = ACTIVE.get();
        // A nested hit on the same thread invalidates the outer frame for good, so the outer hit
        // never gets the bonus, even after the inner one restores it.
        if (previous != null) {
            previous.invalidated = true;
        }

        Frame current = new Frame();
        ACTIVE.set(current);
        try {
            // Only the outermost hit captures; a nested frame keeps a null arrow, so hurt and
            // observedBasis never match it and inner hits pass damage through unchanged.
            if (previous == null) {
                current.capture(arrow, target);
            }
            action.run();
        } finally {
            // Restoring rather than always removing keeps the outer frame active for the rest of
            // its action, though it stays invalidated.
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    /**
     * Keeps only the first basis reported for the frame's arrow; later reports, reports for other
     * arrows and reports outside a hit are ignored.
     */
    public static void observedBasis(AbstractArrow arrow, int basis) {
        Frame current = ACTIVE.get();
        if (current != null && current.arrow == arrow && !current.basisObserved) {
            current.basisObserved = true;
            current.basis = basis;
        }
    }

    /**
     * Passes the arrow damage to delegate exactly once, after possibly raising it with
     * NightBowRules.append and the recorded basis.
     */
    public static boolean hurt(
            AbstractArrow arrow,
            Entity target,
            DamageSource source,
            float amount,
            DoubleFunction<Boolean> delegate
    ) {
        float effective = amount;
        Frame current = ACTIVE.get();
        // The first hurt for the frame's arrow consumes the frame even when the checks below fail,
        // so a second damage call in the same hit always gets the plain amount.
        if (current != null && current.arrow == arrow && !current.used) {
            current.used = true;
            try {
                // The bonus needs a plain arrow damage type on the captured target, sent directly
                // by this arrow and credited to the captured player, with a basis already observed
                // and the snapshot still current. ACTIVE is read again because current() calls
                // into other code.
                if (current.target == target
                        && current.basisObserved
                        && source.is(DamageTypes.ARROW)
                        && source.getDirectEntity() == arrow
                        && source.getEntity() == current.player
                        && current.current()
                        && ACTIVE.get() == current
                        && !current.invalidated) {
                    effective = NightBowRules.append(amount, current.basis);
                }
            } catch (LinkageError | RuntimeException ignored) {
                effective = amount;
            }
        }
        return delegate.apply(effective);
    }

    /**
     * Snapshot of one arrow hit; arrow stays null unless every capture check passes, which is how
     * hurt tells a qualifying hit apart.
     */
    private static final class Frame {
        AbstractArrow arrow;
        Mob target;
        ServerPlayer player;
        ThemedBookContext.Frame books;
        ItemStack weapon;
        ItemStack weaponCopy;
        Object definition;
        Object profile;
        double x;
        double y;
        double z;
        float health;
        float absorption;
        int basis;
        boolean invalidated;
        boolean used;
        boolean basisObserved;

        void capture(AbstractArrow arrow, Entity entity) {
            try {
                // Exact class checks exclude every other arrow subclass; the shooter must be a
                // server player and the target a mob.
                if ((arrow.getClass() != Arrow.class && arrow.getClass() != SpectralArrow.class)
                        || !(arrow.getOwner() instanceof ServerPlayer candidate)
                        || !(entity instanceof Mob mob)) {
                    return;
                }
                // Arrow, target and shooter must share one level, and the target must still be
                // alive and present.
                if (arrow.level() != candidate.level() || mob.level() != candidate.level()
                        || !mob.isAlive() || mob.isRemoved()) {
                    return;
                }
                ThemedBookContext.Frame captured = ThemedBookContext.capture(candidate);
                if (captured == null
                        || !captured.night()
                        || !captured.learned(SpecialBookEffectKind.NIGHT_BOW_DAMAGE)) {
                    return;
                }
                ItemStack stored = arrow.getWeaponItem();
                if (stored == null || stored.isEmpty()) {
                    return;
                }
                // The copy is taken before resolving, so current() can later detect any change to
                // the stack's contents.
                ItemStack copy = stored.copy();
                WeaponResolution resolution = WeaponProfileResolver.resolve(stored);
                if (resolution.status() != WeaponResolution.Status.ACTIVE
                        || resolution.definition().isEmpty()
                        || resolution.profile().isEmpty()) {
                    return;
                }
                // orElseThrow cannot throw here, since empty definitions and profiles returned
                // above.
                WeaponClass weaponClass = resolution.definition().orElseThrow().weaponClass();
                if (weaponClass != WeaponClass.BOW && weaponClass != WeaponClass.CROSSBOW) {
                    return;
                }
                this.arrow = arrow;
                target = mob;
                player = candidate;
                books = captured;
                weapon = stored;
                weaponCopy = copy;
                definition = resolution.definition().orElseThrow();
                profile = resolution.profile().orElseThrow();
                x = mob.getX();
                y = mob.getY();
                z = mob.getZ();
                health = mob.getHealth();
                absorption = mob.getAbsorptionAmount();
                // A capture that already fails the freshness test is marked invalid at once, so
                // hurt never applies it.
                if (!current()) {
                    invalidated = true;
                }
            } catch (LinkageError | RuntimeException ignored) {
                invalidated = true;
            }
        }

        /**
         * True only while the capture still holds: books current and still night, the arrow not
         * removed, with the same owner and the same weapon stack object whose contents match the
         * copy, and the target alive, registered under its id, unmoved, with exactly the same
         * health and absorption. Any float difference, even a point of regeneration, fails it.
         */
        boolean current() {
            if (invalidated || arrow == null || books == null || !books.current()
                    || !books.night() || arrow.isRemoved()
                    || arrow.level() != player.level() || arrow.getOwner() != player
                    || arrow.getWeaponItem() != weapon
                    || !ItemStack.matches(weapon, weaponCopy)
                    || target.level() != player.level()
                    || target.isRemoved() || !target.isAlive()
                    || player.level().getEntity(target.getId()) != target
                    || target.getX() != x || target.getY() != y || target.getZ() != z
                    || target.getHealth() != health
                    || target.getAbsorptionAmount() != absorption
                    || !UnseenOpeningRules.safePrimaryEntry(
                            target.getClass().getName(),
                            target.isOnFire())) {
                return false;
            }
            // Re-resolving must return the identical definition and profile objects; books and
            // stack contents are checked again after this call so a change made during resolution
            // is also caught.
            WeaponResolution resolution = WeaponProfileResolver.resolve(weapon);
            return resolution.status() == WeaponResolution.Status.ACTIVE
                    && resolution.definition().orElse(null) == definition
                    && resolution.profile().orElse(null) == profile
                    && books.current()
                    && ItemStack.matches(weapon, weaponCopy)
                    && !invalidated;
        }
    }
}
