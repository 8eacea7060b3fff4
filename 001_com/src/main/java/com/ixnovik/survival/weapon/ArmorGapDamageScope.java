/*
 * Tracks one measured shot per thread as it passes through nested hurt calls, so armor reduction,
 * health tracking and death claims act only on the matching target, level and source. Three
 * ThreadLocal stacks hold the state. nativeHit pushes a NativeHit, hurtEntry pushes a Hurt that is
 * admitted only at the hit's entry stage or through a Delegate, and delegate pushes a one-use
 * permission to go one stage deeper. At the LIVING stage, totalArmor, incoming and finished read
 * the admitted Hurt and its NativeHit. Every scope is AutoCloseable and must be closed in reverse
 * order so each stack returns to its previous entry.
 */
package com.ixnovik.survival.weapon;

import java.util.function.BooleanSupplier;

public final class ArmorGapDamageScope {
	private static final ThreadLocal<NativeHit> NATIVE = new ThreadLocal<>();
	private static final ThreadLocal<Hurt> CURRENT = new ThreadLocal<>();
	private static final ThreadLocal<Delegate> DELEGATE = new ThreadLocal<>();

	private ArmorGapDamageScope() {}

	/**
	 * True while any shot or hurt scope is open on this thread, whether or not it was admitted.
	 */
	public static boolean active() { return NATIVE.get() != null || CURRENT.get() != null; }

	/**
	 * Passes no expected amount and no death claim, so only a positive rank lets this hit admit a
	 * hurt entry.
	 */
	public static NativeHit nativeHit(Object target, Object level, Object source,
	Stage entry, int rank, BooleanSupplier currentAttempt) {
		return nativeHit(target, level, source, entry, rank, currentAttempt, 0f, false);
	}

	public static NativeHit nativeHit(Object target, Object level, Object source,
	Stage entry, int rank, BooleanSupplier currentAttempt, float expectedAmount,
	boolean observeContainer) {
		return nativeHit(target, level, source, entry, rank, currentAttempt,
			expectedAmount, observeContainer, null, () -> false);
	}

	/**
	 * observeHealth is set only for a finite positive expectedAmount. The new hit stays the top of
	 * this thread's shot stack until it is closed.
	 */
	public static NativeHit nativeHit(Object target, Object level, Object source,
	Stage entry, int rank, BooleanSupplier currentAttempt, float expectedAmount,
	boolean observeContainer, MeasuredShotDeathClaim death, BooleanSupplier currentDeath) {
		NativeHit hit = new NativeHit(NATIVE.get(), target, level, source,
			entry, rank, currentAttempt, expectedAmount,
			observeContainer && Float.isFinite(expectedAmount) && expectedAmount > 0f,
			death, currentDeath);
		NATIVE.set(hit);
		return hit;
	}

	public static Hurt hurtEntry(Object target, Object level, Object source,
	Stage stage) {
		NativeHit request = NATIVE.get();
		Delegate delegate = DELEGATE.get();
		// A delegate admits the next stage only once and only under the open admitted Hurt of the
		// same hit. The stage must be exact, and target, level and source must be the same
		// objects, compared by identity.
		boolean allowed = delegate != null && !delegate.used && delegate.parent != null
			&& delegate.parent == CURRENT.get() && delegate.parent.admitted
			&& delegate.parent.request == request && delegate.next == stage
			&& delegate.parent.target == target && delegate.parent.level == level
			&& delegate.parent.source == source;
		// Without a delegate, a hit admits only its first hurt at its own entry stage, and only if
		// it has a rank, health observation or death claim; UNBOUND never matches.
		boolean entryOwner = allowed || (request != null && !request.entered
			&& (request.rank > 0 || request.observeHealth || request.death != null)
			&& request.entry != Stage.UNBOUND && request.entry == stage
			&& request.target == target && request.level == level
			&& request.source == source);
		if (allowed) delegate.used = true;
		if (entryOwner) request.entered = true;
		// An unadmitted Hurt is still pushed so that closing it restores the stack; the later
		// calls ignore it.
		Hurt hurt = new Hurt(CURRENT.get(), request, target, level, source,
			stage, entryOwner);
		CURRENT.set(hurt);
		return hurt;
	}

	public static Delegate delegate(Object target, Object level, Object source,
	Stage next) {
		Hurt current = CURRENT.get();
		// Only SERVER_PLAYER to PLAYER, PLAYER to LIVING and ZOMBIE to LIVING are permitted. Any
		// other step gives a Delegate with no parent, which never admits.
		boolean allowed = current != null && current.admitted
			&& current.target == target && current.level == level
			&& current.source == source && ((current.stage == Stage.SERVER_PLAYER
			&& next == Stage.PLAYER) || (current.stage == Stage.PLAYER
			&& next == Stage.LIVING) || (current.stage == Stage.ZOMBIE
			&& next == Stage.LIVING));
		Delegate scope = new Delegate(DELEGATE.get(), allowed ? current : null, next);
		DELEGATE.set(scope);
		return scope;
	}

	public static float totalArmor(Object target, Object source, float before,
	float seed, float hardness) {
		Hurt hurt = CURRENT.get();
		// The reduction applies once per admitted LIVING Hurt, and only while that Hurt's hit is
		// still the top shot; every other call returns seed unchanged.
		if (hurt == null || !hurt.admitted || hurt.stage != Stage.LIVING
		|| hurt.used || hurt.target != target || hurt.source != source
		|| NATIVE.get() != hurt.request) return seed;
		hurt.used = true;
		// If the attempt supplier or ArmorGapRules throws, for example on a rank above 5, the
		// unreduced seed is returned.
		try {
			return hurt.request.current.getAsBoolean()
				? ArmorGapRules.totalArmor(seed, before, hardness, hurt.request.rank)
				: seed;
		} catch (RuntimeException exception) {
			return seed;
		}
	}

	public static void incoming(Object target, Object source, float amount,
	Object container) {
		Hurt hurt = CURRENT.get();
		if (hurt == null || !hurt.admitted || hurt.stage != Stage.LIVING
			|| hurt.closed || hurt.target != target || hurt.source != source
			|| NATIVE.get() != hurt.request) return;
		NativeHit request = hurt.request;
		// The death claim is bound on every matching call, before the container checks below.
		if (request.death != null) request.death.bind(target, source, amount, container);
		// The container is recorded only once, and only when amount has the same bit pattern as
		// expectedAmount, so any difference, even between 0f and -0f, skips it.
		if ((!request.observeHealth && request.death == null)
			|| request.container != null || container == null
			|| Float.floatToRawIntBits(amount) != Float.floatToRawIntBits(
				request.expectedAmount)) return;
		request.container = container;
	}

	public static void finished(Object target, Object source, Object container,
	float amount) {
		Hurt hurt = CURRENT.get();
		if (hurt == null || !hurt.admitted || hurt.stage != Stage.LIVING
			|| hurt.closed || hurt.target != target || hurt.source != source
			|| NATIVE.get() != hurt.request) return;
		NativeHit request = hurt.request;
		if (request.death != null) {
			request.death.finished(target, source, container, amount);
		}
		// Health counts as applied only for the same container recorded in incoming and only for a
		// finite amount above zero.
		if (!request.observeHealth || request.container == null
			|| request.container != container || !Float.isFinite(amount)
			|| !(amount > 0f)) return;
		request.healthApplied = true;
	}

	/**
	 * Returns the top shot only while an open, admitted LIVING Hurt matches target and source and
	 * its hit carries a death claim; otherwise it returns null.
	 */
	private static NativeHit deathOwner(Object target, Object source) {
		Hurt hurt = CURRENT.get();
		if (hurt == null || !hurt.admitted || hurt.stage != Stage.LIVING
			|| hurt.closed || hurt.target != target || hurt.source != source
			|| NATIVE.get() != hurt.request || hurt.request.death == null) return null;
		return hurt.request;
	}

	public static void nativeDeathCall(Object target, Object source, Runnable runnable) {
		NativeHit request = deathOwner(target, source);
		// runnable always runs. The death scope opens around it only when beginDeath accepts, and
		// endDeath follows even if runnable throws.
		boolean active = request != null && request.death.beginDeath(target, source,
			request.container);
		try {
			runnable.run();
		} finally {
			if (active) request.death.endDeath();
		}
	}

	public static MeasuredShotDeathClaim.DeathScope deathInvocation(Object target,
	Object source) {
		NativeHit request = deathOwner(target, source);
		// With no owning shot, null is passed on to enterDeath.
		return MeasuredShotDeathClaim.enterDeath(request == null ? null : request.death);
	}

	public static void confirmedDeath(Object target, Object source) {
		NativeHit request = deathOwner(target, source);
		if (request != null) request.death.confirmedDeath(target, source, request.container);
	}

	public static final class NativeHit implements AutoCloseable {
		private final NativeHit previous;
		private final Object target;
		private final Object level;
		private final Object source;
		private final Stage entry;
		private final int rank;
		private final BooleanSupplier current;
		private final float expectedAmount;
		private final boolean observeHealth;
		private final MeasuredShotDeathClaim death;
		private final BooleanSupplier deathCurrent;
		private Object container;
		private boolean healthApplied;
		private boolean entered;
		private boolean closed;

		private NativeHit(NativeHit previous, Object target, Object level, Object source,
		Stage entry, int rank, BooleanSupplier current, float expectedAmount,
		boolean observeHealth, MeasuredShotDeathClaim death, BooleanSupplier deathCurrent) {
			this.previous = previous;
			this.target = target;
			this.level = level;
			this.source = source;
			this.entry = entry;
			this.rank = rank;
			this.current = current;
			this.expectedAmount = expectedAmount;
			this.observeHealth = observeHealth;
			this.death = death;
			this.deathCurrent = deathCurrent;
		}

		/**
		 * The conditions are checked both before and after the attempt supplier runs, so a
		 * supplier that closes or replaces this hit yields false; a throwing supplier also yields
		 * false.
		 */
		public boolean confirmedHealth() {
			try {
				return !closed && NATIVE.get() == this && entered && healthApplied
					&& current.getAsBoolean() && !closed && NATIVE.get() == this;
			} catch (RuntimeException exception) {
				return false;
			}
		}

		public boolean confirmedKill() {
			// take receives whether this hit is still open, current and entered; a false result
			// from take ends the check at once.
			if (death == null || !death.take(
				!closed && NATIVE.get() == this && entered)) return false;
			try {
				return deathCurrent.getAsBoolean() && death.notInvalidated()
					&& !closed && NATIVE.get() == this;
			} catch (RuntimeException exception) {
				return false;
			}
		}

		@Override
		public void close() {
			if (closed) return;
			closed = true;
			// The death claim is invalidated on the first close, whatever state the stack is in.
			if (death != null) death.invalidate();
			// When closed out of order, the whole shot stack for this thread is cleared instead of
			// restored.
			if (NATIVE.get() != this) {
				NATIVE.remove();
				return;
			}
			if (previous == null) NATIVE.remove();
			else NATIVE.set(previous);
		}
	}

	public static final class Hurt implements AutoCloseable {
		private final Hurt previous;
		private final NativeHit request;
		private final Object target;
		private final Object level;
		private final Object source;
		private final Stage stage;
		/**
		 * Fixed at creation; an unadmitted Hurt only keeps the stack balanced.
		 */
		private final boolean admitted;
		/**
		 * Set by totalArmor so armor is reduced at most once per Hurt.
		 */
		private boolean used;
		private boolean closed;

		private Hurt(Hurt previous, NativeHit request, Object target, Object level, Object source,
		Stage stage, boolean admitted) {
			this.previous = previous;
			this.request = request;
			this.target = target;
			this.level = level;
			this.source = source;
			this.stage = stage;
			this.admitted = admitted;
		}

		@Override
		public void close() {
			if (closed) return;
			closed = true;
			// As with NativeHit, an out-of-order close clears the whole hurt stack.
			if (CURRENT.get() != this) {
				CURRENT.remove();
				return;
			}
			if (previous == null) CURRENT.remove();
			else CURRENT.set(previous);
		}
	}

	public static final class Delegate implements AutoCloseable {
		private final Delegate previous;
		private final Hurt parent;
		private final Stage next;
		/**
		 * Set by hurtEntry when this delegate admits its stage, so a second entry is refused.
		 */
		private boolean used;
		private boolean closed;

		private Delegate(Delegate previous, Hurt parent, Stage next) {
			this.previous = previous;
			this.parent = parent;
			this.next = next;
		}

		@Override
		public void close() {
			if (closed) return;
			closed = true;
			if (DELEGATE.get() != this) {
				DELEGATE.remove();
				return;
			}
			if (previous == null) DELEGATE.remove();
			else DELEGATE.set(previous);
		}
	}

	public enum Stage {
		LIVING,
		PLAYER,
		SERVER_PLAYER,
		ZOMBIE,
		UNBOUND
	}
}
