/*
 * Keeps one Session per player object in an identity map bounded by a limit, with every method
 * synchronized on the state. A Session stores the connection and level it was made for plus an
 * optional Entry holding the current window. Removing a session marks it invalid, so holders of
 * the old reference fail every later read, commit and begin. begin and end bracket a read.
 */
package com.ixnovik.survival.combat;

import java.util.IdentityHashMap;
import java.util.Objects;

public final class PowerReserveKillState {
	private final int limit;
	private final IdentityHashMap<Object, Session> sessions =
			new IdentityHashMap<>();

	public PowerReserveKillState(int limit) {
		if (limit < 1) {
			throw new IllegalArgumentException("positive session limit");
		}
		this.limit = limit;
	}

	public synchronized Session acquire(
			Object player,
			Object connection,
			Object level
	) {
		Objects.requireNonNull(player);
		Objects.requireNonNull(connection);
		Objects.requireNonNull(level);
		// A player whose connection or level differs from the stored one gets a fresh session
		// rather than the old entry.
		var current = sessions.get(player);
		if (current != null
				&& (current.connection != connection
						|| current.level != level)) {
			remove(player);
		}
		current = sessions.get(player);
		if (current != null) {
			return current;
		}
		// When full, new players get null; players who already hold a session still get it.
		if (sessions.size() >= limit) {
			return null;
		}
		var result = new Session(
				player,
				connection,
				level
		);
		sessions.put(
				player,
				result
		);
		return result;
	}

	public synchronized boolean current(
			Session session,
			Object player,
			Object connection,
			Object level
	) {
		return session != null
				&& session.valid
				&& session.owner == player
				&& session.connection == connection
				&& session.level == level
				&& sessions.get(player) == session;
	}

	public synchronized Entry read(Session session) {
		return session == null
				|| !session.valid
				|| sessions.get(session.owner) != session
						? null
						: session.entry;
	}

	/**
	 * Compare-and-set: the entry is replaced only if it is still the one the caller read, so two
	 * updates from the same old entry cannot both win.
	 */
	public synchronized boolean commit(
			Session session,
			Entry expected,
			Entry next
	) {
		Objects.requireNonNull(next);
		if (session == null
				|| !session.valid
				|| sessions.get(session.owner) != session
				|| session.entry != expected) {
			return false;
		}
		session.entry = next;
		return true;
	}

	public synchronized void expire(
			Object player,
			Object connection,
			Object level,
			long tick
	) {
		var session = sessions.get(player);
		if (session == null) {
			return;
		}
		if (session.connection != connection
				|| session.level != level) {
			remove(player);
		} else if (session.entry != null
				&& !session.entry.sample().active(tick)) {
			session.entry = null;
		}
	}

	public synchronized void remove(Object player) {
		var session = sessions.remove(player);
		if (session != null) {
			session.valid = false;
			session.entry = null;
		}
	}

	public synchronized void clear() {
		for (var session : sessions.values()) {
			session.valid = false;
			session.entry = null;
		}
		sessions.clear();
	}

	public synchronized Session existing(Object player) {
		return sessions.get(player);
	}

	public synchronized boolean begin(Session session) {
		if (session == null
				|| !session.valid
				|| sessions.get(session.owner) != session) {
			return false;
		}
		// A second begin while a read is open fails and drops the session, so the outer read's
		// later checks find it invalid.
		if (session.reading) {
			remove(session.owner);
			return false;
		}
		session.reading = true;
		return true;
	}

	public synchronized void end(Session session) {
		if (session != null) {
			session.reading = false;
		}
	}

	public synchronized int size() {
		return sessions.size();
	}

	public record Entry(
			PowerReserveKillRules.Sample sample,
			Object paidObservation
	) {
		public Entry {
			Objects.requireNonNull(sample);
			Objects.requireNonNull(paidObservation);
		}
	}

	public static final class Session {
		private final Object owner;
		private final Object connection;
		private final Object level;
		private Entry entry;
		private boolean valid = true;
		private boolean reading;

		private Session(
				Object owner,
				Object connection,
				Object level
		) {
			this.owner = owner;
			this.connection = connection;
			this.level = level;
		}
	}
}
