/*
 * Grants a rank-scaled bonus to a crouching player's melee hit on a mob, but only while every
 * piece of state snapshotted at the start of the swing is unchanged. capture() records the player,
 * target, held stack, positions and health in a Capture and collects target evidence and skill
 * ranks. bindWeapon, itemBonus and critical then record the vanilla damage inputs. primary() arms
 * the capture for one primary hit and publishes it in a thread-local, which dispatch, livingEntry
 * and incoming narrow or hide for nested damage calls. appendSkill finally re-checks everything
 * and raises the event amount, and any runtime failure drops the bonus and logs once.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.DtcSurvivalMod;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.UnseenTargetEvidenceEvent;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class UnseenOpeningScope {
    /**
     * The capture visible to nested hooks on this thread; whenever it is set it already has a
     * binding, because primary() installs it only after assigning one and the other hooks only
     * reinstall what they read.
     */
    private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();
    /**
     * Each flag lets its warning be logged once per process, so repeated failures do not flood the
     * log.
     */
    private static final AtomicBoolean EVIDENCE_WARNING = new AtomicBoolean();
    private static final AtomicBoolean HEAVY_WARNING = new AtomicBoolean();
    private static final AtomicBoolean OUTCOME_WARNING = new AtomicBoolean();

    private UnseenOpeningScope() {
    }

    /**
     * Returns null, meaning no bonus for this swing, unless the target is a live mob in the
     * player's level, the player qualifies, and evidence and a positive UNSEEN_OPENING rank can be
     * gathered while nothing changes.
     */
    public static Capture capture(ServerPlayer player, Entity target) {
        if (!(target instanceof Mob mob) || !eligible(player) || !mob.isAlive()
                || mob.isRemoved() || mob.level() != player.level()) {
            return null;
        }
        Object execution = HeavyAttackService.meleeExecutionIdentity(player);
        MeleeReference reference = MeleeReferences.forStack(player.getMainHandItem()).orElse(null);
        // When a heavy execution is in progress the weapon must also have a melee role; a plain
        // swing only needs a melee reference.
        if (reference == null
                || execution != null && MeleeSkillRules.role(reference).isEmpty()) {
            return null;
        }
        // An empty hand uses factor 1, and a stack with no resolved tier also falls back to 1.
        double multiplier = player.getMainHandItem().isEmpty()
                ? 1.0D
                : TieredToolSystem.resolve(player.getMainHandItem()).map(spec -> spec.tier().entityDamageMultiplier()).orElse(1.0D);
        Capture capture = new Capture(
                player,
                mob,
                reference.entityDamage(multiplier, false),
                execution
        );
        // current() is repeated after each outside call because event listeners and the
        // progression API may change the world; any change in between aborts the capture.
        try {
            if (!current(capture)) {
                return null;
            }
            capture.evidence = evidence(capture);
            if (capture.evidence == null || !current(capture)) {
                return null;
            }
            capture.ranks = ranks(capture);
            // Evidence is re-validated last, so evidence that went stale during the rank read is
            // rejected.
            return capture.ranks != null
                    && capture.ranks.rank(CharacterSkillRanks.Role.UNSEEN_OPENING) > 0
                    && current(capture)
                    && capture.evidence.current()
                    && current(capture) ? capture : null;
        } catch (RuntimeException exception) {
            if (EVIDENCE_WARNING.compareAndSet(false, true)) {
                DtcSurvivalMod.LOGGER.warn("Surprise evidence unavailable; existing attack retained", exception);
            }
            return null;
        }
    }

    // Reads the rank snapshot twice around the progression snapshot so a concurrent change is rejected.
    private static CharacterSkillRanks.Snapshot ranks(Capture capture) {
        if (!current(capture)) {
            return null;
        }
        var ranks = CharacterProgressionApi.skillRanksSnapshot(
                capture.level.getServer(),
                capture.player.getUUID()
        );
        if (!current(capture) || ranks.isEmpty()) {
            return null;
        }
        var snapshot = CharacterProgressionApi.snapshot(capture.player.getUUID());
        if (!current(capture) || snapshot.isEmpty()) {
            return null;
        }
        var final_ = CharacterProgressionApi.skillRanksSnapshot(
                capture.level.getServer(),
                capture.player.getUUID()
        );
        // The ranks must also belong to the same progression revision; a mismatch, or any empty
        // read, gives null.
        return current(capture) && !final_.isEmpty()
                && ranks.equals(final_)
                && final_.orElseThrow().ownerRevision() == snapshot.orElseThrow().revision()
                ? final_.orElseThrow()
                : null;
    }

    private static UnseenTargetEvidenceEvent.Evidence evidence(Capture capture) {
        if (!current(capture)) {
            return null;
        }
        // Listeners attach evidence to the posted event, and the result is discarded if the world
        // changed while they ran.
        UnseenTargetEvidenceEvent event = NeoForge.EVENT_BUS.post(
                new UnseenTargetEvidenceEvent(capture.player, capture.target)
        );
        return current(capture) ? event.evidence() : null;
    }

    private static boolean eligible(ServerPlayer player) {
        ServerLevel level = player.level();
        // Requires the server thread and a live, connected non-spectator without infinite
        // materials who is crouching and not spin-attacking. The player must also be the exact
        // object the player list holds for this UUID, so a replaced player object fails.
        return level.getServer().isSameThread()
                && player.isAlive()
                && !player.isRemoved()
                && !player.hasDisconnected()
                && !player.isSpectator()
                && !player.hasInfiniteMaterials()
                && player.isCrouching()
                && !player.isAutoSpinAttack()
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    // True only while player, target, held item and positions are unchanged since the capture tick.
    private static boolean current(Capture capture) {
        // Every comparison is by identity or exact equality: the stack object itself and its
        // contents, positions to the last bit, and the same game tick, so the whole chain must
        // finish within the tick in which it was captured.
        return eligible(capture.player)
                && capture.player.level() == capture.level
                && capture.player.connection == capture.connection
                && capture.connection != null
                && capture.connection.player == capture.player
                && capture.level.getGameTime() == capture.tick
                && capture.target.level() == capture.level
                && capture.target.isAlive()
                && !capture.target.isRemoved()
                && capture.level.getEntity(capture.target.getId()) == capture.target
                && UnseenOpeningRules.safePrimaryEntry(
                        capture.target.getClass().getName(),
                        capture.target.isOnFire()
                )
                && capture.player.getMainHandItem() == capture.hand
                && capture.player.getInventory().getSelectedSlot() == capture.slot
                && ItemStack.matches(capture.copy, capture.hand)
                && capture.player.getX() == capture.px
                && capture.player.getY() == capture.py
                && capture.player.getZ() == capture.pz
                && capture.target.getX() == capture.tx
                && capture.target.getY() == capture.ty
                && capture.target.getZ() == capture.tz
                && capture.target.getHealth() == capture.health
                && capture.target.getAbsorptionAmount() == capture.absorption
                && HeavyAttackService.meleeExecutionIdentity(capture.player) == capture.execution;
    }

    /**
     * Only the first call per capture is honoured; source, scale and native base are stored even
     * when binding fails, but the bonus later requires weaponBound.
     */
    public static void bindWeapon(
            Capture capture,
            ItemStack stack,
            DamageSource source,
            float nativeScaledBase,
            float scale,
            NormalMeleePaymentScope.Invocation invocation
    ) {
        if (capture == null || capture.weaponObserved) {
            return;
        }
        capture.weaponObserved = true;
        // The stack must be the very object captured, and the source must be a player attack dealt
        // directly by this player.
        capture.weaponBound = stack == capture.hand
                && current(capture)
                && source.is(DamageTypes.PLAYER_ATTACK)
                && source.getEntity() == capture.player
                && source.getDirectEntity() == capture.player;
        capture.source = source;
        capture.nativeScaledBase = nativeScaledBase;
        capture.scale = scale;
        if (!capture.weaponBound || capture.execution == null) {
            return;
        }
        // For heavy executions binding is withdrawn until the heavy context confirms it; an
        // exception or a zero ratio leaves it false.
        capture.weaponBound = false;
        try {
            HeavyAttackService.MeleeContext context = HeavyAttackService.meleeContext(
                    capture.player,
                    capture.target,
                    invocation
            );
            if (context == null || !current(capture)) {
                return;
            }
            // Ranks are compared with the quote's snapshot, so a heavy quote priced under
            // different ranks contributes no ratio.
            double ratio = UnseenOpeningRules.powerRatio(
                    capture.execution,
                    HeavyAttackService.meleeExecutionIdentity(capture.player),
                    context.execution(),
                    capture.ranks.equals(context.quote().snapshot()),
                    context.powerRatio()
            );
            if (ratio != 0.0D) {
                capture.heavyContext = context;
                capture.powerRatio = ratio;
                capture.weaponBound = true;
            }
        } catch (RuntimeException exception) {
            if (HEAVY_WARNING.compareAndSet(false, true)) {
                DtcSurvivalMod.LOGGER.warn("Heavy surprise payment unavailable; existing attack retained", exception);
            }
        }
    }

    /**
     * Records the item damage bonus used for the basis, which stays NaN until set; null captures
     * are ignored, as in critical().
     */
    public static void itemBonus(Capture capture, float value) {
        if (capture != null) {
            capture.itemBonus = value;
        }
    }

    /**
     * Records the critical multiplier, which stays 1 if this is never called.
     */
    public static void critical(Capture capture, float value) {
        if (capture != null) {
            capture.critical = value;
        }
    }

    /**
     * Binds the capture to this one primary hit when it is unused, weapon-bound and current and
     * matches the target and the exact source object, then exposes it only for the duration of the
     * invocation.
     */
    public static boolean primary(
            Capture capture,
            Entity target,
            DamageSource source,
            float amount,
            float magicBoost,
            BooleanSupplier invocation
    ) {
        Capture previous = ACTIVE.get();
        boolean bind = capture != null
                && !capture.used
                && capture.weaponBound
                && current(capture)
                && capture.target == target
                && capture.source == source
                && Float.isFinite(amount)
                && amount > 0.0F;
        if (bind) {
            // Marking the capture used first makes the bonus single-shot even if the invocation
            // recurses.
            capture.used = true;
            capture.primaryAmount = amount;
            capture.magicBoost = magicBoost;
            capture.binding = new MeleePrimaryDispatch(target, source, amount);
        }
        set(bind ? capture : null);
        // The previous thread-local value is restored even on exceptions, so nested or failed
        // invocations never leak this capture.
        try {
            return invocation.getAsBoolean();
        } finally {
            set(previous);
        }
    }

    /**
     * Lets the binding decide whether this damage call is the bound primary hit; if not, the
     * capture is hidden from the nested invocation so unrelated damage cannot receive the bonus.
     */
    static boolean dispatch(
            Entity target,
            DamageSource source,
            float amount,
            boolean primaryHit,
            BooleanSupplier invocation
    ) {
        Capture capture = ACTIVE.get();
        boolean dispatch = capture != null
                && capture.binding != null
                && capture.binding.dispatch(target, source, amount, primaryHit);
        set(dispatch ? capture : null);
        try {
            return invocation.getAsBoolean();
        } finally {
            // finishDispatch pairs with the accepted dispatch, and the outer capture is reinstated
            // afterwards.
            if (dispatch) {
                capture.binding.finishDispatch();
            }
            set(capture);
        }
    }

    /**
     * Applies the same narrowing at the living-entity damage entry, and also requires the capture
     * to be current.
     */
    public static boolean livingEntry(
            LivingEntity target,
            DamageSource source,
            float amount,
            BooleanSupplier invocation
    ) {
        Capture capture = ACTIVE.get();
        boolean enter = capture != null
                && current(capture)
                && capture.binding.enter(target, source, amount);
        set(enter ? capture : null);
        try {
            return invocation.getAsBoolean();
        } finally {
            set(capture);
        }
    }

    /**
     * Leaves the thread-local as it is; the binding only mirrors the damage container while the
     * invocation runs, and leaveContainer undoes that only when bind accepted it.
     */
    public static boolean incoming(
            LivingEntity target,
            DamageContainer container,
            BooleanSupplier invocation
    ) {
        Capture capture = ACTIVE.get();
        boolean mirror = capture != null
                && capture.binding.bind(
                        target,
                        container.getSource(),
                        container.getOriginalDamage(),
                        container
                );
        try {
            return invocation.getAsBoolean();
        } finally {
            if (mirror) {
                capture.binding.leaveContainer();
            }
        }
    }

    /**
     * Applies the bonus to a matching incoming-damage event only after re-proving state, heavy
     * context, ranks and evidence; every failed check silently keeps the event amount.
     */
    static void appendSkill(LivingIncomingDamageEvent event) {
        Capture capture = ACTIVE.get();
        if (capture == null
                || !current(capture)
                || !capture.binding.claim(
                        event.getEntity(),
                        event.getSource(),
                        event.getContainer()
                )
                || event.isCanceled()
                || !Float.isFinite(event.getAmount())
                || event.getAmount() <= 0.0F
                || !current(capture)) {
            return;
        }
        // This snapshot of the amount is taken before the re-checks and compared bit for bit in
        // the heavy case below.
        float amount = event.getAmount();
        try {
            if (capture.execution != null) {
                if (capture.heavyContext == null
                        || !HeavyAttackService.sameMeleeContext(
                                capture.player,
                                capture.target,
                                capture.heavyContext
                        )
                        || !current(capture)) {
                    return;
                }
            }
            // Ranks are read again and must equal those captured, so a rank change between swing
            // start and damage cancels the bonus.
            var ranks = ranks(capture);
            if (ranks == null || !ranks.equals(capture.ranks) || !current(capture)) {
                return;
            }
            if (!capture.evidence.current() || !current(capture)) {
                return;
            }
            // A heavy attack only gets the bonus if the amount was not changed during the checks above.
            if (capture.execution != null
                    && (event.isCanceled() || Float.floatToIntBits(event.getAmount()) != Float.floatToIntBits(amount))) {
                return;
            }
            // The basis is built from the inputs recorded by bindWeapon, itemBonus, critical and
            // primary, together with the reference damage from capture time.
            double basis = BrawlingSkillMath.ownNormalBasis(
                    capture.referenceMc,
                    capture.scale,
                    capture.nativeScaledBase,
                    capture.itemBonus,
                    capture.critical,
                    capture.magicBoost,
                    capture.primaryAmount
            );
            // The bonus is added to the current event amount, which may already include other
            // modifiers, and the heavy ratio scales it; for plain swings the ratio stays 1.
            event.setAmount(UnseenOpeningRules.append(
                    event.getAmount(),
                    basis,
                    ranks.rank(CharacterSkillRanks.Role.UNSEEN_OPENING),
                    capture.powerRatio
            ));
        } catch (RuntimeException exception) {
            if (OUTCOME_WARNING.compareAndSet(false, true)) {
                DtcSurvivalMod.LOGGER.warn("Surprise outcome uncertain; no bonus or retry", exception);
            }
        }
    }

    /**
     * Removing rather than storing null leaves no entry in the thread-local map once no capture is
     * active.
     */
    private static void set(Capture capture) {
        if (capture == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(capture);
        }
    }

    /**
     * Holds the snapshot taken on the server thread at swing start, plus the values collected as
     * the attack proceeds; it is only usable on that thread, since eligibility requires it.
     */
    public static final class Capture {
        final ServerPlayer player;
        final Mob target;
        final ServerLevel level;
        final ServerGamePacketListenerImpl connection;
        final Object execution;
        /**
         * hand is compared by identity to catch a swapped stack, and copy by contents to catch a
         * mutated one.
         */
        final ItemStack hand;
        final ItemStack copy;
        final int slot;
        final long tick;
        final double px;
        final double py;
        final double pz;
        final double tx;
        final double ty;
        final double tz;
        final double referenceMc;
        final float health;
        final float absorption;
        CharacterSkillRanks.Snapshot ranks;
        UnseenTargetEvidenceEvent.Evidence evidence;
        DamageSource source;
        MeleePrimaryDispatch binding;
        HeavyAttackService.MeleeContext heavyContext;
        /**
         * This default means non-heavy swings add the unscaled basis.
         */
        double powerRatio = 1.0D;
        /**
         * These stay NaN until bindWeapon records the real values.
         */
        float scale = Float.NaN;
        float nativeScaledBase = Float.NaN;
        float itemBonus = Float.NaN;
        float critical = 1.0F;
        float primaryAmount;
        float magicBoost;
        boolean weaponObserved;
        boolean weaponBound;
        boolean used;

        Capture(ServerPlayer player, Mob target, double referenceMc, Object execution) {
            this.player = player;
            this.target = target;
            this.referenceMc = referenceMc;
            this.execution = execution;
            this.level = player.level();
            this.connection = player.connection;
            this.tick = level.getGameTime();
            this.hand = player.getMainHandItem();
            this.copy = hand.copy();
            this.slot = player.getInventory().getSelectedSlot();
            this.px = player.getX();
            this.py = player.getY();
            this.pz = player.getZ();
            this.tx = target.getX();
            this.ty = target.getY();
            this.tz = target.getZ();
            this.health = target.getHealth();
            this.absorption = target.getAbsorptionAmount();
        }
    }
}
