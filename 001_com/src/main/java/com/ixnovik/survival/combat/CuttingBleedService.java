/*
 * Applies and maintains a player-caused bleeding effect on a living target, together with a
 * movement slowdown tied to the attacker's skill ranks. afterHit and its spear and rifle variants
 * check a hit, publish a Request in a thread-local and call addEffect. When aroundAddition,
 * permitCommit and committed run on the same thread during that call, they recognise the request
 * by object identity, work out the stacks and store a CuttingBleedData attachment. On each effect
 * tick, effectTick opens a Tick scope, procedure opens a nested Pulse scope, and pulse adjusts
 * that pulse's damage; each scope must be closed, innermost first. Every step re-checks a captured
 * Context and drops the work by invalidating state rather than retrying.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public final class CuttingBleedService {
  /**
   * Registry id of the bleeding effect; holder() only accepts it when its implementation class
   * name equals EFFECT_CLASS.
   */
  private static final Identifier BLEEDING = Identifier.fromNamespaceAndPath("b7_gear", "bleeding");
  /**
   * Id of the transient movement-speed modifier that slowdown adds and clearSlowdown removes.
   */
  private static final Identifier SLOW =
      Identifier.fromNamespaceAndPath("b7_survival", "cutting_bleed_slow");
  private static final String EFFECT_CLASS = "de.ixvenia.dtcausruestung.effect.BleedingEffect";
  /**
   * Per-thread scopes linking afterHit to the addition hooks, and effectTick to procedure and
   * pulse; opening a nested scope invalidates the outer one.
   */
  private static final ThreadLocal<Request> REQUEST = new ThreadLocal<>();
  private static final ThreadLocal<Addition> ADDITION = new ThreadLocal<>();
  private static final ThreadLocal<Tick> TICK = new ThreadLocal<>();
  private static final ThreadLocal<Pulse> PULSE = new ThreadLocal<>();
  /** True when the entity class does not override {@code addEffect(MobEffectInstance, Entity)}. */
  private static final ClassValue<Boolean> NATIVE_ADDITION =
      new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
          try {
            // getMethod also finds inherited public methods, so the declaring class is
            // LivingEntity exactly when no subclass overrides it.
            return type.getMethod("addEffect", MobEffectInstance.class, Entity.class)
                    .getDeclaringClass()
                == LivingEntity.class;
          } catch (SecurityException | ReflectiveOperationException exception) {
            // A failed lookup counts as overridden, so afterHit refuses entities of that class.
            return false;
          }
        }
      };

  /**
   * Static-only service; never instantiated.
   */
  private CuttingBleedService() {}

  /**
   * Returns null when the effect is not registered or is implemented by another class; every
   * caller treats null as the feature being off.
   */
  static Holder<MobEffect> holder() {
    var effect = BuiltInRegistries.MOB_EFFECT.getOptional(BLEEDING).orElse(null);
    return effect != null && effect.getClass().getName().equals(EFFECT_CLASS)
        ? BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect)
        : null;
  }

  /**
   * Reads the attachment only if it already exists; it never creates one, so null means untracked.
   */
  private static CuttingBleedStorage storage(LivingEntity target) {
    return target.getExistingDataOrNull(ModAttachments.CUTTING_BLEED.get());
  }

  public static void clearSlowdown(LivingEntity target) {
    var speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
    if (speed != null) {
      speed.removeModifier(SLOW);
    }
  }

  /**
   * Keeps the speed modifier in step with the owned slowdown: it is removed when the storage is
   * stale or the amount is zero. It is rewritten only when its value or operation differs. For
   * example, if ownedSlowdown gave 0.15, the modifier would be -0.15 ADD_MULTIPLIED_TOTAL, which
   * scales final speed by 0.85.
   */
  private static void slowdown(CuttingBleedStorage data) {
    if (!data.current()) {
      clearSlowdown(data.target);
      return;
    }
    var speed = data.target.getAttribute(Attributes.MOVEMENT_SPEED);
    if (speed == null) {
      return;
    }
    double amount = -CuttingBleedRules.ownedSlowdown(data.data);
    // The comparison with zero also matches -0.0, so no zero-valued modifier is ever installed.
    if (amount == 0D) {
      clearSlowdown(data.target);
      return;
    }
    var modifier = speed.getModifier(SLOW);
    // Bit comparison avoids churning the modifier on every tick when nothing changed.
    if (modifier == null
        || Double.doubleToLongBits(modifier.amount()) != Double.doubleToLongBits(amount)
        || modifier.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
      speed.removeModifier(SLOW);
      speed.addTransientModifier(
          new AttributeModifier(SLOW, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
  }

  /**
   * Requires the server thread and a live, connected, non-spectator player without infinite
   * materials. The player list must still map the UUID to this very object, so a stale player
   * instance fails.
   */
  private static boolean eligible(ServerPlayer actor, ServerLevel level) {
    return level.getServer().isSameThread()
        && actor.level() == level
        && actor.isAlive()
        && !actor.isRemoved()
        && !actor.isSpectator()
        && !actor.hasInfiniteMaterials()
        && !actor.hasDisconnected()
        && actor.connection != null
        && actor.connection.player == actor
        && level.getServer().getPlayerList().getPlayer(actor.getUUID()) == actor;
  }

  /**
   * Reads skill ranks, then progression, then ranks again. It accepts only when both rank reads
   * are equal, the rank snapshot's owner revision matches the progression revision, and the
   * context stayed current after each call; otherwise it returns null.
   */
  private static CombatRecoveryRules.Observation observe(Context context) {
    if (!context.current()) {
      return null;
    }
    var first =
        CharacterProgressionApi.skillRanksSnapshot(context.level.getServer(), context.actor.getUUID());
    if (!context.current() || first.isEmpty()) {
      return null;
    }
    var progress = CharacterProgressionApi.snapshot(context.actor.getUUID());
    if (!context.current() || progress.isEmpty()) {
      return null;
    }
    var second =
        CharacterProgressionApi.skillRanksSnapshot(context.level.getServer(), context.actor.getUUID());
    return context.current()
            && !second.isEmpty()
            && first.equals(second)
            && second.orElseThrow().ownerRevision() == progress.orElseThrow().revision()
        ? new CombatRecoveryRules.Observation(second.orElseThrow(), progress.orElseThrow())
        : null;
  }

  /**
   * Melee entry point; the secondary flag is passed through to the stack rules.
   */
  static boolean afterHit(
      ServerPlayer actor,
      LivingEntity target,
      CombatRecoveryRules.Observation before,
      Supplier<CombatRecoveryRules.Observation> read,
      BooleanSupplier hitOwner,
      boolean secondary) {
    return afterHit(actor, target, before, read, hitOwner, secondary, false, false);
  }

  /**
   * Spear hits use the spear rank and spear stack rules.
   */
  static boolean afterSpearHit(
      ServerPlayer actor,
      LivingEntity target,
      CombatRecoveryRules.Observation before,
      Supplier<CombatRecoveryRules.Observation> read,
      BooleanSupplier hitOwner) {
    return afterHit(actor, target, before, read, hitOwner, false, true, false);
  }

  /**
   * Rifle hits share the spear stack rules but are recorded with the rifle flag for refresh
   * checks.
   */
  public static boolean afterRifleHit(
      ServerPlayer actor,
      LivingEntity target,
      CombatRecoveryRules.Observation before,
      Supplier<CombatRecoveryRules.Observation> read,
      BooleanSupplier hitOwner) {
    return afterHit(actor, target, before, read, hitOwner, false, false, true);
  }

  private static boolean afterHit(
      ServerPlayer actor,
      LivingEntity target,
      CombatRecoveryRules.Observation before,
      Supplier<CombatRecoveryRules.Observation> read,
      BooleanSupplier hitOwner,
      boolean secondary,
      boolean spear,
      boolean rifle) {
    var request = REQUEST.get();
    // A hit raised while another request is outstanding on this thread invalidates that request
    // and is itself refused.
    if (request != null) {
      request.claim.invalidate();
      return false;
    }
    // Melee needs rank at least 1. Spear and rifle need a fresh application from zero stacks to
    // give exactly one stack.
    if (!spear && !rifle
        ? CuttingBleedRules.rank(before) < 1
        : CuttingBleedRules.spearStacks(0, CuttingBleedRules.spearRank(before), secondary) != 1) {
      return false;
    }
    Request mutating = null;
    try {
      if (!hitOwner.getAsBoolean()
          || !eligible(actor, actor.level())
          || !target.isAlive()
          || target.isRemoved()
          || target.level() != actor.level()
          || !NATIVE_ADDITION.get(target.getClass())) {
        return false;
      }
      var entry = holder();
      if (entry == null) {
        return false;
      }
      var previous = target.getEffect(entry);
      var previousData = storage(target);
      // An existing bleed may only be refreshed when it is tracked by current storage bound to
      // that same instance, and the refresh rules allow this actor.
      if (previous != null
          && (previousData == null
              || !previousData.current()
              || previousData.effect != previous
              || !CuttingBleedRules.canRefresh(spear, rifle, previousData.data, actor.getUUID()))) {
        return false;
      }
      // A busy storage means an effect tick is in progress, so the state is discarded rather than
      // changed underneath it.
      if (previousData != null && previousData.busy) {
        previousData.invalidate();
        return false;
      }
      var context = Context.capture(actor, target);
      // The stored end tick is context.tick + 400 and must not overflow.
      if (context.tick < 0 || context.tick > Long.MAX_VALUE - 400L) {
        return false;
      }
      // Requests 400 ticks at amplifier 0. effectTick later ignores any other amplifier, and the
      // stored end tick is 400 after the capture, e.g. capture at 1000 ends at 1400.
      mutating =
          new Request(
              context,
              entry,
              new MobEffectInstance(entry, 400, 0, true, true),
              previous,
              previousData,
              before,
              read,
              hitOwner,
              secondary,
              spear,
              rifle);
      // Publishing the request lets the addition hooks running inside addEffect identify this
      // exact instance.
      REQUEST.set(mutating);
      try {
        if (!mutating.current()) {
          return false;
        }
        // A plain true result from addEffect is not trusted; only the claim decides whether the
        // bleed was applied.
        target.addEffect(mutating.requested, actor);
        if (!mutating.claim.replacedNative()) {
          return false;
        }
        // Slowdown is applied only if nothing drifted after the commit; otherwise the committed
        // storage is invalidated, but the hit still counts because the effect is already in place.
        if (mutating.committed.current()) {
          slowdown(mutating.committed);
        }
        if (!mutating.committed.current()) {
          mutating.committed.invalidate();
        }
        return true;
      } finally {
        // Always cleared, so a later addition on this thread is not mistaken for this request.
        REQUEST.remove();
      }
    } catch (RuntimeException exception) {
      DtcSurvivalMod.LOGGER.warn("Cutting bleed outcome uncertain; no retry", exception);
      // Once replacedNative reports a commit, the effect exists regardless of the failure, so the
      // storage is invalidated and true is still returned.
      if (mutating != null && mutating.claim.replacedNative()) {
        try {
          mutating.committed.invalidate();
        } catch (RuntimeException cleanup) {
          DtcSurvivalMod.LOGGER.warn("Cutting bleed cleanup uncertain after native commit", cleanup);
        }
        return true;
      }
      return false;
    }
  }

  /**
   * Wraps any effect addition. The addition is owned only when it is the outstanding request's own
   * candidate, target and source, is not nested, and the claim can be entered; any other addition
   * during a request invalidates that request.
   */
  public static boolean aroundAddition(
      LivingEntity target,
      MobEffectInstance candidate,
      Entity source,
      BooleanSupplier replacement) {
    var request = REQUEST.get();
    var parent = ADDITION.get();
    boolean owned =
        request != null
            && parent == null
            && request.claim.enter()
            && request.context.target == target
            && request.requested == candidate
            && request.context.actor == source;
    if (request != null && !owned) {
      request.claim.invalidate();
    }
    var entry = holder();
    // Bleeding additions from other sources are snapshotted, so changes they make can be detected
    // afterwards.
    boolean managed = !owned && entry != null && candidate.getEffect().value() == entry.value();
    var oldData = managed ? storage(target) : null;
    var oldEffect = managed ? target.getEffect(entry) : null;
    int oldDuration = oldEffect == null ? 0 : oldEffect.getDuration();
    int oldAmplifier = oldEffect == null ? 0 : oldEffect.getAmplifier();
    ADDITION.set(new Addition(request, owned));
    try {
      boolean result = replacement.getAsBoolean();
      // A foreign addition that succeeded, swapped the instance, or changed the old instance's
      // duration or amplifier in place makes the stored bleed no longer ours, so it is forgotten.
      if (managed
          && (result
              || target.getEffect(entry) != oldEffect
              || oldEffect != null
                  && (oldEffect.getDuration() != oldDuration
                      || oldEffect.getAmplifier() != oldAmplifier))) {
        var current = storage(target);
        if (current != null) {
          current.forget();
        }
      } else if (oldData != null && storage(target) == oldData && !oldData.physicalCurrent()) {
        oldData.forget();
      }
      return result;
    } finally {
      // Restores any outer addition scope instead of clearing it.
      if (parent == null) {
        ADDITION.remove();
      } else {
        ADDITION.set(parent);
      }
    }
  }

  /**
   * Lets additions that are not owned proceed untouched. For the owned one, it commits the claim,
   * re-reads the observation and stores fresh data; returning false refuses the addition.
   */
  public static boolean permitCommit(LivingEntity target, MobEffectInstance candidate, Entity source) {
    var addition = ADDITION.get();
    if (addition == null || !addition.owned) {
      return true;
    }
    var request = addition.request;
    if (request == null
        || request.context.target != target
        || request.requested != candidate
        || request.context.actor != source
        || !request.claim.commit()) {
      return false;
    }
    try {
      if (!request.current()) {
        return false;
      }
      var after = request.read.get();
      if (!CombatRecoveryRules.compatible(request.before, after) || !request.current()) {
        return false;
      }
      // Stacks, credit and proc tick carry over only when refreshing a bleed owned by the same
      // actor. Otherwise the count starts from zero with credit 0 and proc tick -1.
      boolean sameOwner =
          request.previousEffect != null
              && request.previous.data.actor().equals(source.getUUID());
      if (sameOwner && !CombatRecoveryRules.compatible(request.previous.data.owner(), after)) {
        return false;
      }
      int previousStacks = sameOwner ? request.previous.data.stacks() : 0;
      int previousCredit = sameOwner ? request.previous.data.credit() : 0;
      long previousProcs = sameOwner ? request.previous.data.effectTick() : -1L;
      int delta =
          !request.spear && !request.rifle
              ? CuttingBleedRules.stacks(
                  previousStacks, CuttingBleedRules.rank(after), request.secondary)
              : CuttingBleedRules.spearStacks(
                  previousStacks, CuttingBleedRules.spearRank(after), request.secondary);
      // Zero added stacks means there is nothing to apply, so the addition is refused.
      if (delta == 0 || !request.current()) {
        return false;
      }
      var context = request.context;
      // On refresh, the storage binds to the instance already on the target, because vanilla
      // addEffect updates an existing instance in place rather than inserting the new one.
      var data =
          CuttingBleedStorage.active(
              target,
              new CuttingBleedData(
                  target.getUUID(),
                  source.getUUID(),
                  context.level.dimension().identifier().toString(),
                  context.tick,
                  context.tick + 400L,
                  context.tick,
                  400,
                  delta,
                  previousCredit,
                  previousProcs,
                  false,
                  after,
                  request.spear,
                  request.rifle),
              request.previousEffect == null ? candidate : request.previousEffect,
              context.actor);
      request.committed = data;
      target.setData(ModAttachments.CUTTING_BLEED.get(), data);
      return true;
    } catch (RuntimeException exception) {
      // Any failure after the storage was built invalidates it and refuses the addition.
      if (request.committed != null) {
        request.committed.invalidate();
      }
      return false;
    }
  }

  /**
   * Marks the claim installed only for the owned addition, and only after permitCommit stored data
   * for it.
   */
  public static void committed(LivingEntity target, MobEffectInstance candidate, Entity source) {
    var addition = ADDITION.get();
    if (addition == null || !addition.owned) {
      return;
    }
    var request = addition.request;
    if (request != null
        && request.committed != null
        && request.context.target == target
        && request.requested == candidate
        && request.context.actor == source) {
      request.claim.installed();
    }
  }

  /**
   * When a bleeding instance already on the target is forced through another path, the tracked
   * storage no longer describes it and is forgotten.
   */
  public static void foreignForce(LivingEntity target, MobEffectInstance candidate) {
    var entry = holder();
    if (entry == null
        || candidate.getEffect().value() != entry.value()
        || target.getEffect(entry) != candidate) {
      return;
    }
    var data = storage(target);
    if (data != null) {
      data.forget();
    }
  }

  /**
   * Only stale storage is invalidated; current storage survives the removal notice.
   */
  public static void removed(LivingEntity target) {
    var data = storage(target);
    if (data != null && !data.current()) {
      data.invalidate();
    }
  }

  /**
   * Always returns a Tick that is already pushed on the thread-local, even with no data; the
   * caller must close it. A bound Tick requires current storage, amplifier 0 and the owning player
   * still online as the same object.
   */
  public static Tick effectTick(
      MobEffect effect, ServerLevel level, LivingEntity target, int amplifier) {
    var data = storage(target);
    Context context = null;
    if (data != null) {
      // A busy flag left over from an unclosed or re-entered tick invalidates the data.
      if (data.busy) {
        data.invalidate();
      }
      if (data.current() && data.effect.getEffect().value() == effect && amplifier == 0) {
        var actor = level.getServer().getPlayerList().getPlayer(data.data.actor());
        if (data.actorCurrent(actor)) {
          context = Context.capture(actor, target);
        } else {
          data.invalidate();
        }
      } else {
        data.invalidate();
      }
    }
    var tick = new Tick(data, context);
    if (data == null || context == null) {
      return tick;
    }
    // Busy blocks new hits on this target until Tick.close clears it.
    data.busy = true;
    try {
      var observation = observe(context);
      if (!CombatRecoveryRules.compatible(data.data.owner(), observation) || !tick.current()) {
        tick.invalidate();
        return tick;
      }
      data.bindActor(context.actor);
      // Advances the data using the live game time and the effect's remaining duration, then
      // re-syncs the slowdown.
      data.data =
          data.data.tick(level.getGameTime(), data.effect.getDuration(), observation);
      slowdown(data);
      if (tick.current()) {
        tick.delegate.prepared();
      } else {
        tick.invalidate();
      }
    } catch (RuntimeException exception) {
      tick.invalidate();
    }
    return tick;
  }

  /**
   * Opens a Pulse scope that the caller must close. It is bound to the current tick only when that
   * tick is owned, its delegate is armed, and the level and target match; otherwise pulse leaves
   * damage unchanged.
   */
  public static Pulse procedure(LevelAccessor level, Entity target) {
    var parent = TICK.get();
    Tick matched = null;
    if (parent != null) {
      if (parent.owned
          && parent.delegate.armed()
          && parent.context != null
          && level == parent.context.level
          && target == parent.context.target) {
        matched = parent;
      }
      // The delegate's procedure step must succeed, or the whole tick is abandoned.
      if (!parent.delegate.procedure() || !parent.current()) {
        parent.invalidate();
      }
    }
    return new Pulse(matched);
  }

  /**
   * Rewrites damage only inside a Pulse scope, and only for the bound target hit by the level's
   * generic source with an amount of exactly 1. The first call per scope consumes it, and later
   * calls with a bound tick return 0.
   */
  public static float pulse(
      Entity target, DamageSource source, float amount, float previous) {
    var request = PULSE.get();
    if (request == null) {
      return previous;
    }
    if (request.consumed) {
      return request.tick == null ? previous : 0F;
    }
    request.consumed = true;
    var tick = request.tick;
    if (tick == null
        || target != tick.context.target
        || source == null
        || source.getClass() != DamageSource.class
        || source != tick.context.level.damageSources().generic()
        || Float.floatToIntBits(amount) != Float.floatToIntBits(1F)) {
      return previous;
    }
    // A matched pulse whose scope or tick has gone bad deals no damage rather than the caller's
    // value.
    if (request.invalid || request.closed || !tick.current()) {
      tick.invalidate();
      return 0F;
    }
    var data = tick.state;
    // Credit is read before consume so that the damage formula uses the pre-pulse value.
    int credit = data.data.credit();
    data.data = data.data.consume();
    try {
      var observation = observe(tick.context);
      // The progression is re-checked after consuming, and the scope must still be the innermost
      // Pulse.
      if (!CombatRecoveryRules.compatible(data.data.owner(), observation)
          || request.invalid
          || request.closed
          || PULSE.get() != request
          || !tick.current()) {
        tick.invalidate();
        return 0F;
      }
      data.data = data.data.observation(observation, tick.context.tick, tick.duration);
      return CuttingBleedRules.pulse(credit, amount, previous);
    } catch (RuntimeException exception) {
      tick.invalidate();
      return 0F;
    }
  }

  /**
   * Snapshot of actor, target and timing at capture.
   */
  private record Context(
      ServerPlayer actor,
      LivingEntity target,
      ServerLevel level,
      ServerGamePacketListenerImpl connection,
      long tick,
      int actorTick,
      Vec3 targetPosition,
      float health,
      float absorption) {
    static Context capture(ServerPlayer actor, LivingEntity target) {
      var level = actor.level();
      return new Context(
          actor,
          target,
          level,
          actor.connection,
          level.getGameTime(),
          actor.tickCount,
          target.position(),
          target.getHealth(),
          target.getAbsorptionAmount());
    }

    /**
     * Any change since capture voids it: another game tick, actor tick or connection, target
     * movement, or health or absorption differing by bits. Bit comparison treats NaN as equal to
     * itself and -0.0 as different from 0.0.
     */
    boolean current() {
      return eligible(actor, level)
          && actor.connection == connection
          && actor.tickCount == actorTick
          && level.getGameTime() == tick
          && target.level() == level
          && target != actor
          && target.isAlive()
          && !target.isRemoved()
          && target.position().equals(targetPosition)
          && Float.floatToIntBits(target.getHealth()) == Float.floatToIntBits(health)
          && Float.floatToIntBits(target.getAbsorptionAmount()) == Float.floatToIntBits(absorption);
    }
  }

  /**
   * Marks whether the innermost addition on this thread is the request's own.
   */
  private record Addition(Request request, boolean owned) {}

  public static final class Pulse implements AutoCloseable {
    /**
     * The field initializer runs before the constructor body, so outer is the enclosing scope at
     * creation time.
     */
    final Pulse outer = PULSE.get();
    final Tick tick;
    boolean invalid;
    boolean consumed;
    boolean closed;

    Pulse(Tick tick) {
      this.tick = tick;
      // A nested pulse invalidates both itself and the outer scope, so neither can deal modified
      // damage.
      if (outer != null) {
        outer.invalid = true;
        if (outer.tick != null) {
          outer.tick.invalidate();
        }
        invalid = true;
      }
      PULSE.set(this);
    }

    @Override
    public void close() {
      if (closed) {
        return;
      }
      closed = true;
      // Closing out of order only invalidates this scope and leaves the thread-local untouched.
      if (PULSE.get() != this) {
        invalid = true;
        return;
      }
      if (outer == null) {
        PULSE.remove();
      } else {
        PULSE.set(outer);
      }
    }
  }

  /**
   * Everything afterHit captured, re-validated on each access until the claim commits.
   */
  private static final class Request {
    final Context context;
    final Holder<MobEffect> holder;
    final MobEffectInstance requested;
    final MobEffectInstance previousEffect;
    final CuttingBleedStorage previous;
    final int previousDuration;
    final CombatRecoveryRules.Observation before;
    final Supplier<CombatRecoveryRules.Observation> read;
    final BooleanSupplier hitOwner;
    final boolean secondary;
    final boolean spear;
    final boolean rifle;
    final CuttingBleedClaim claim = new CuttingBleedClaim();
    /**
     * Set by permitCommit; null until then.
     */
    CuttingBleedStorage committed;

    Request(
        Context context,
        Holder<MobEffect> holder,
        MobEffectInstance requested,
        MobEffectInstance previousEffect,
        CuttingBleedStorage previous,
        CombatRecoveryRules.Observation before,
        Supplier<CombatRecoveryRules.Observation> read,
        BooleanSupplier hitOwner,
        boolean secondary,
        boolean spear,
        boolean rifle) {
      this.context = context;
      this.holder = holder;
      this.requested = requested;
      this.previousEffect = previousEffect;
      this.previous = previous;
      this.previousDuration = previousEffect == null ? 0 : previousEffect.getDuration();
      this.before = before;
      this.read = read;
      this.hitOwner = hitOwner;
      this.secondary = secondary;
      this.spear = spear;
      this.rifle = rifle;
    }

    /**
     * Fails if this is no longer the published request, or the target's bleed instance, storage or
     * remaining duration changed since capture. It also fails if refresh rights lapsed, the hit
     * owner check fails, or the claim was invalidated.
     */
    boolean current() {
      return REQUEST.get() == this
          && context.current()
          && holder() == holder
          && context.target.getEffect(holder) == previousEffect
          && storage(context.target) == previous
          && (previousEffect == null
              || previous != null
                  && previous.current()
                  && previousEffect.getDuration() == previousDuration
                  && CuttingBleedRules.canRefresh(
                      spear, rifle, previous.data, context.actor.getUUID()))
          && hitOwner.getAsBoolean()
          && claim.valid();
    }
  }

  /**
   * Scope for one effect tick; nesting invalidates the outer tick.
   */
  public static final class Tick implements AutoCloseable {
    final Tick outer = TICK.get();
    final CuttingBleedStorage state;
    final Context context;
    final MobEffectInstance effect;
    final int duration;
    final boolean owned;
    final CuttingBleedClaim delegate = new CuttingBleedClaim();
    boolean invalid;
    boolean closed;

    Tick(CuttingBleedStorage state, Context context) {
      this.state = state;
      this.context = context;
      // Ownership is fixed at creation, so later changes do not turn a foreign tick into an owned
      // one.
      this.owned = state != null && state.physicalCurrent();
      this.effect = state == null ? null : state.effect;
      this.duration = effect == null ? 0 : effect.getDuration();
      if (outer != null) {
        outer.invalidate();
        invalid = true;
      }
      TICK.set(this);
    }

    void invalidate() {
      invalid = true;
      delegate.invalidate();
      if (state != null) {
        state.invalidate();
      }
    }

    boolean current() {
      return TICK.get() == this
          && !invalid
          && !closed
          && state != null
          && state.current()
          && context != null
          && context.current()
          && state.effect == effect
          && effect.getDuration() == duration;
    }

    /**
     * Only owned ticks report expiry, based on the storage being retired.
     */
    public boolean shouldExpire() {
      return owned && state.retired();
    }

    /**
     * Foreign ticks always proceed. An owned tick must arm its delegate and still be current,
     * otherwise it is invalidated and refused.
     */
    public boolean beginDelegate() {
      if (!owned) return true;
      if (delegate.arm() && current()) return true;
      invalidate();
      return false;
    }

    @Override
    public void close() {
      if (closed) {
        return;
      }
      // Any drift during the tick invalidates the storage before busy is cleared.
      if (state != null
          && (invalid
              || TICK.get() != this
              || !state.current()
              || state.effect != effect
              || effect.getDuration() != duration)) {
        state.invalidate();
      }
      closed = true;
      if (state != null) {
        state.busy = false;
      }
      // An out-of-order close invalidates this tick and leaves the thread-local to its current
      // owner.
      if (TICK.get() != this) {
        invalidate();
        return;
      }
      if (outer == null) {
        TICK.remove();
      } else {
        TICK.set(outer);
      }
    }
  }
}
