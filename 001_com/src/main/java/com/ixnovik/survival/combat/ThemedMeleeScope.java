/*
 * Captures, per thread, the facts of one player's melee primary against a mob, and lets a themed
 * skill bonus be added to the incoming damage event only if every captured fact still holds at
 * that moment. capture snapshots the player, target, learned books, weapon, position and health.
 * bindWeapon, itemBonus and critical then record the attack's own numbers. primary installs the
 * capture in ACTIVE while the damage dispatch runs, and dispatch, livingEntry and incoming keep it
 * installed only for the nested calls that the MeleePrimaryDispatch binding accepts. append reads
 * it last, and any reentrant capture, second primary or rejected hook sets invalidated, which
 * makes current false so nothing is added.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.specialbook.SpecialBookEffectKind;
import com.ixnovik.survival.specialbook.ThemedBookContext;

import de.ixvenia.dtccore.api.UnseenTargetEvidenceEvent;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Transactional owner for one melee primary. Themed skill contribution is
 * only appended once the weapon has been bound to the captured hit and every
 * captured fact is still current.
 */
public final class ThemedMeleeScope {
    /**
     * Capture that nested hooks see during the damage chain. Every hook restores the prior value
     * in a finally block, so a throw cannot leave a stale capture installed.
     */
    private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();
    /**
     * Non-null only while capture runs on this thread. A nested capture sets the one-element
     * array's flag, which makes the outer capture discard its result.
     */
    private static final ThreadLocal<boolean[]> CAPTURING = new ThreadLocal<>();

    private ThemedMeleeScope() {}

    /**
     * Returns null instead of a partial capture whenever any precondition fails. Reentry never
     * nests: it poisons the enclosing work and yields null.
     */
    public static Capture capture(ServerPlayer player, Entity rawTarget) {
        boolean[] nested = CAPTURING.get();
        if (nested != null) {
            nested[0] = true;
            return null;
        }
        // A capture started while a primary is dispatching marks that active capture invalid, so
        // the in-flight hit gets no contribution.
        if (ACTIVE.get() != null) {
            ACTIVE.get().invalidated = true;
            return null;
        }
        boolean[] reentry = new boolean[]{false};
        CAPTURING.set(reentry);
        try {
            ThemedBookContext.Frame books = ThemedBookContext.capture(player);
            if (books == null || !(rawTarget instanceof Mob target) || !target.isAlive()
                    || target.isRemoved() || target.level() != player.level()) return null;
            // City indoor combat alone qualifies. Otherwise it must be night and either blade
            // damage is learned, or the player is crouched with one of the three unseen, unaware
            // or ambush kinds learned. For example, night, standing, only NIGHT_UNSEEN_DAMAGE
            // learned gives both guards false and returns null.
            boolean dtcGuard = books.learned(SpecialBookEffectKind.CITY_INDOOR_COMBAT);
            boolean vanillaGuard = books.night()
                    && (books.learned(SpecialBookEffectKind.NIGHT_BLADE_DAMAGE)
                    || (books.crouched() && (books.learned(SpecialBookEffectKind.NIGHT_UNSEEN_DAMAGE)
                    || books.learned(SpecialBookEffectKind.NIGHT_UNAWARE_DAMAGE)
                    || books.learned(SpecialBookEffectKind.NIGHT_KNIFE_AMBUSH))));
            if (!dtcGuard && !vanillaGuard) return null;
            Object identity = HeavyAttackService.meleeExecutionIdentity(player);
            ItemStack hand = player.getMainHandItem();
            // The copy is taken before the reference and tier lookups, so ItemStack.matches later
            // detects any change those calls make to the held stack.
            ItemStack copy = hand.copy();
            int slot = player.getInventory().getSelectedSlot();
            MeleeReference reference = MeleeReferences.forStack(hand).orElse(null);
            // A heavy execution is only taken over when the reference has a melee skill role.
            if (reference == null || (identity != null
                    && MeleeSkillRules.role(reference).isEmpty())) return null;
            // An empty hand uses scale 1. Otherwise the tier's entity damage multiplier is used,
            // and it falls back to 1 when no tier resolves. The resulting base is stored in the
            // capture as referenceMc.
            double scale = hand.isEmpty() ? 1D : TieredToolSystem.resolve(hand)
                    .map(c -> c.tier().entityDamageMultiplier()).orElse(1D);
            double base = reference.entityDamage(scale, false);
            boolean indoors = !player.level().canSeeSky(player.blockPosition());
            Capture capture = new Capture(player, target, books, reference, base, indoors, identity);
            // The Capture constructor re-reads the main hand and slot itself, so comparing them
            // with the values read earlier catches a swap during the lookups. reentry[0] true
            // means a nested capture ran meanwhile.
            if (capture.hand != hand || capture.slot != slot || !ItemStack.matches(hand, copy)
                    || !current(capture) || reentry[0]) return null;
            // Evidence is requested only for a night crouched hit. Posting the event can change
            // the world, which is why currency is checked again before returning.
            if (books.night() && books.crouched()) {
                capture.evidence =
                        NeoForge.EVENT_BUS.post(new UnseenTargetEvidenceEvent(player, target)).evidence();
            }
            return current(capture) && !reentry[0] ? capture : null;
        } catch (LinkageError | RuntimeException ignored) {
            // Any failure in the collaborators yields no capture at all.
            return null;
        } finally {
            // Always cleared, so a later capture on this thread is not mistaken for a nested one.
            CAPTURING.remove();
        }
    }

    /**
     * Compares every snapshot with live state by identity or exact equality. Any movement of the
     * target, change in health or absorption, weapon or slot swap, flip of the indoor status or
     * new heavy execution identity makes it false. invalidated is tested at both ends because the
     * calls in between may re-enter and set it.
     */
    private static boolean current(Capture c) {
        return !c.invalidated && c.books.current() && !c.player.isAutoSpinAttack()
                && c.target.level() == c.player.level() && c.target.isAlive() && !c.target.isRemoved()
                && c.player.level().getEntity(c.target.getId()) == c.target
                && UnseenOpeningRules.safePrimaryEntry(c.target.getClass().getName(), c.target.isOnFire())
                && c.player.getMainHandItem() == c.hand && ItemStack.matches(c.hand, c.copy)
                && c.player.getInventory().getSelectedSlot() == c.slot
                && MeleeReferences.forStack(c.hand).orElse(null) == c.reference
                && c.target.getX() == c.tx && c.target.getY() == c.ty && c.target.getZ() == c.tz
                && c.target.getHealth() == c.health && c.target.getAbsorptionAmount() == c.absorption
                && !c.player.level().canSeeSky(c.player.blockPosition()) == c.indoors
                && HeavyAttackService.meleeExecutionIdentity(c.player) == c.execution
                && !c.invalidated;
    }

    /**
     * Only the first call has any effect, so the first observed weapon decides. Binding needs the
     * same hand stack object, a PLAYER_ATTACK source and the player as both causing and direct
     * entity. The source, base and scale are stored even when unbound; primary later demands the
     * identical source object.
     */
    public static void bindWeapon(Capture c, ItemStack weapon, DamageSource source,
            float dtcFinalBase, float scale, NormalMeleePaymentScope.Invocation invocation) {
        if (c == null || c.weaponObserved) return;
        c.weaponObserved = true;
        c.weaponBound = weapon == c.hand && current(c)
                && source.is(DamageTypes.PLAYER_ATTACK)
                && source.getEntity() == c.player && source.getDirectEntity() == c.player;
        c.source = source;
        c.nativeScaledBase = dtcFinalBase;
        c.scale = scale;
        // For a heavy execution, the weapon stays unbound unless the heavy context resolves to the
        // same execution and reference and gives a non-zero power ratio. Without a heavy
        // execution, powerRatio keeps its default of 1.
        if (c.weaponBound && c.execution != null) {
            c.weaponBound = false;
            try {
                HeavyAttackService.MeleeContext meleeContext =
                        HeavyAttackService.meleeContext(c.player, c.target, invocation);
                if (meleeContext == null || meleeContext.execution() != c.execution
                        || meleeContext.quote().reference() != c.reference || !current(c)) return;
                double power = ThemedMeleeRules.powerRatio(meleeContext.powerRatio());
                if (power != 0D) {
                    c.heavyContext = meleeContext;
                    c.powerRatio = power;
                    c.weaponBound = true;
                }
            } catch (LinkageError | RuntimeException ignored) {
                // Eligibility is not proof: collect nothing if identity resolution crashes.
            }
        }
    }

    /**
     * These values feed ownNormalBasis in append. A null capture is ignored, so callers may pass
     * capture's result through unchecked.
     */
    public static void itemBonus(Capture c, float value) {
        if (c != null) c.itemBonus = value;
    }

    public static void critical(Capture c, float value) {
        if (c != null) c.critical = value;
    }

    /**
     * Spends the capture once through used. If a capture is already active, this is a nested
     * primary: the outer capture is invalidated and this one runs unbound. Binding also requires
     * the same target and source objects as bindWeapon saw and a finite primary above zero. While
     * dispatching, ACTIVE holds the bound capture or nothing, and the outer capture is restored
     * afterwards.
     */
    public static boolean primary(Capture c, Entity target, DamageSource source,
            float primary, float magicBoost, BooleanSupplier dispatch) {
        Capture outer = ACTIVE.get();
        if (outer != null) outer.invalidated = true;
        boolean bind = outer == null
                && c != null && !c.used && c.weaponBound && current(c) && c.target == target
                && c.source == source && Float.isFinite(primary) && primary > 0F;
        if (bind) {
            c.used = true;
            c.primaryAmount = primary;
            c.magicBoost = magicBoost;
            c.binding = new MeleePrimaryDispatch(target, source, primary);
        }
        set(bind ? c : null);
        try { return dispatch.getAsBoolean(); } finally { set(outer); }
    }

    /**
     * A hurt call the binding does not accept runs with ACTIVE cleared, so unrelated damage cannot
     * see the capture; this does not invalidate it. finishDispatch runs only when the binding took
     * part.
     */
    static boolean dispatch(Entity entity, DamageSource source, float amount,
            boolean servedByDefaultBase, BooleanSupplier hurt) {
        Capture c = ACTIVE.get();
        boolean bind = c != null && c.binding != null && current(c)
                && c.binding.dispatch(entity, source, amount, servedByDefaultBase);
        set(bind ? c : null);
        try { return hurt.getAsBoolean(); } finally {
            if (bind) c.binding.finishDispatch();
            set(c);
        }
    }

    /**
     * Unlike dispatch, an entry the binding rejects invalidates the capture for good.
     */
    public static boolean livingEntry(LivingEntity entity, DamageSource source,
            float amount, BooleanSupplier forward) {
        Capture c = ACTIVE.get();
        boolean bind = c != null && c.binding != null && current(c)
                && c.binding.enter(entity, source, amount);
        if (c != null && !bind) c.invalidated = true;
        set(bind ? c : null);
        try { return forward.getAsBoolean(); } finally { set(c); }
    }

    /**
     * The binding ties itself to this container by source and original damage. A rejection
     * invalidates the capture, and leaveContainer runs after the pre-damage post completes.
     */
    public static boolean incoming(LivingEntity entity, DamageContainer container,
            BooleanSupplier postPre) {
        Capture c = ACTIVE.get();
        boolean bind = c != null && c.binding != null && c.binding.bind(entity,
                container.getSource(), container.getOriginalDamage(), container);
        if (c != null && !bind) c.invalidated = true;
        set(bind ? c : null);
        try { return postPre.getAsBoolean(); } finally {
            if (bind) c.binding.leaveContainer();
            set(c);
        }
    }

    /**
     * Only an event claimed by the bound {@link MeleePrimaryDispatch} for its
     * own container can receive the themed contribution; other events are inert.
     */
    static void append(LivingIncomingDamageEvent event) {
        // Requires the exact event and container classes, so subclasses never qualify. Cancelled,
        // non-finite or non-positive amounts are skipped.
        Capture c = ACTIVE.get();
        if (c == null || c.binding == null || !c.binding.claim(event.getEntity(), event.getSource(), event.getContainer())
                || ((Object) event).getClass() != LivingIncomingDamageEvent.class
                || ((Object) event.getContainer()).getClass() != DamageContainer.class
                || event.isCanceled() || !Float.isFinite(event.getAmount())
                || event.getAmount() <= 0F) return;
        // The snapshot lets the check below detect any change another listener or collaborator
        // makes to the amount during these checks.
        float before = event.getAmount();
        try {
            if (!current(c)) return;
            // A heavy hit contributes only while the heavy context stored by bindWeapon is still
            // the player's current one against this target.
            if (c.execution != null && (c.heavyContext == null
                    || !HeavyAttackService.sameMeleeContext(c.player, c.target, c.heavyContext)
                    || !current(c))) return;
            // Without evidence, which is requested only for night crouched hits, proven is false.
            boolean proven = c.evidence != null && c.evidence.current();
            // The amount is compared by bits, so any change at all, even 0 to -0, aborts the
            // contribution.
            if (!current(c) || ACTIVE.get() != c || event.isCanceled()
                    || Float.floatToIntBits(event.getAmount()) != Float.floatToIntBits(before)) return;
            boolean knife = c.reference == MeleeReferences.BONE_KNIFE
                    || c.reference == MeleeReferences.HUNTING_KNIFE
                    || c.reference == MeleeReferences.MACHETE;
            ThemedBookContext.Frame books = c.books;
            double themed = ThemedMeleeRules.contribution(books.night(), books.crouched(), proven, knife,
                    c.indoors, books.learned(SpecialBookEffectKind.NIGHT_UNSEEN_DAMAGE),
                    books.learned(SpecialBookEffectKind.NIGHT_BLADE_DAMAGE),
                    books.learned(SpecialBookEffectKind.NIGHT_UNAWARE_DAMAGE),
                    books.learned(SpecialBookEffectKind.NIGHT_KNIFE_AMBUSH),
                    books.learned(SpecialBookEffectKind.CITY_INDOOR_COMBAT));
            // Built from the numbers the earlier hooks recorded. Fields never set keep their
            // defaults: NaN for scale, base and item bonus, and 1 for critical.
            double own = BrawlingSkillMath.ownNormalBasis(
                    c.referenceMc, c.scale, c.nativeScaledBase, c.itemBonus,
                    c.critical, c.magicBoost, c.primaryAmount);
            float appended = ThemedMeleeRules.append(before, own, themed, c.powerRatio);
            // The amount is only ever raised. An appended value at or below the current amount
            // leaves the event untouched.
            if (!c.invalidated && ACTIVE.get() == c && appended > before) event.setAmount(appended);
        } catch (LinkageError | RuntimeException ignored) {
            // Never expose partial skill math through the melee event.
        }
    }

    /**
     * Null removes the thread-local entry rather than storing null.
     */
    private static void set(Capture c) {
        if (c == null) ACTIVE.remove(); else ACTIVE.set(c);
    }

    /**
     * Final fields are the snapshot that current compares against. The mutable fields are filled
     * in by the later hooks in call order.
     */
    public static final class Capture {
        final ServerPlayer player;
        final Mob target;
        final ThemedBookContext.Frame books;
        final ItemStack hand;
        final ItemStack copy;
        final int slot;
        final MeleeReference reference;
        /**
         * Holds the reference's base entity damage computed in capture, not a raw stat.
         */
        final double referenceMc;
        final Object execution;
        final double tx, ty, tz;
        final float health, absorption;
        final boolean indoors;
        UnseenTargetEvidenceEvent.Evidence evidence;
        DamageSource source;
        MeleePrimaryDispatch binding;
        HeavyAttackService.MeleeContext heavyContext;
        double powerRatio = 1D;
        float scale = Float.NaN, nativeScaledBase = Float.NaN, itemBonus = Float.NaN, critical = 1F;
        float primaryAmount;
        float magicBoost;
        /**
         * used makes primary single-shot, and invalidated, once set, is never cleared.
         */
        boolean weaponObserved, weaponBound, used, invalidated;

        /**
         * Hand, copy, slot, position, health and absorption are read here rather than passed in.
         * This lets capture compare them with its own earlier reads.
         */
        Capture(ServerPlayer player, Mob target, ThemedBookContext.Frame books,
                MeleeReference reference, double referenceMc, boolean indoors, Object execution) {
            this.player = player;
            this.target = target;
            this.books = books;
            this.reference = reference;
            this.referenceMc = referenceMc;
            this.execution = execution;
            this.indoors = indoors;
            this.hand = player.getMainHandItem();
            this.copy = hand.copy();
            this.slot = player.getInventory().getSelectedSlot();
            this.tx = target.getX();
            this.ty = target.getY();
            this.tz = target.getZ();
            this.health = target.getHealth();
            this.absorption = target.getAbsorptionAmount();
        }
    }
}
