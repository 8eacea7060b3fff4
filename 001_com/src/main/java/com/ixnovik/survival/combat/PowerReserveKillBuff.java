/*
 * Grants a timed resistance after kills by players whose POWER_RESERVE rank qualifies, with one
 * session per player in the shared PowerReserveKillState. A caller takes a Ticket with capture and
 * reports the kill through confirmed with the paid observation, which opens or keeps a 100-tick
 * window. Later it calls resistance, and the Resistance it gets is read within that same tick.
 * Listeners drop sessions on death, logout, respawn, clone, failed tick checks and server stop.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

public final class PowerReserveKillBuff {
	/**
	 * Keyed by player object identity; once 4096 sessions exist, capture returns null for players
	 * without one.
	 */
	private static final PowerReserveKillState STATE =
			new PowerReserveKillState(4096);

	private PowerReserveKillBuff() {
	}

	public static void install(IEventBus bus) {
		// Registered at highest priority with cancelled events included, so a session is dropped
		// even when another listener cancels the death.
		bus.addListener(
				EventPriority.HIGHEST,
				true,
				(LivingDeathEvent event) -> STATE.remove(event.getEntity()));
		bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> STATE.remove(event.getEntity()));
		bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> STATE.remove(event.getEntity()));
		bus.addListener((PlayerEvent.Clone event) -> {
			STATE.remove(event.getOriginal());
			STATE.remove(event.getEntity());
		});
		// A player who fails actor loses the session; otherwise expire drops it on a level or
		// connection change and clears an elapsed window.
		bus.addListener((PlayerTickEvent.Post event) -> {
			if (event.getEntity() instanceof ServerPlayer player) {
				if (!actor(
						player,
						player.level(),
						player.connection
				)) {
					STATE.remove(player);
					return;
				}
				STATE.expire(
						player,
						player.connection,
						player.level(),
						player.level().getGameTime()
				);
			}
		});
		bus.addListener((ServerStoppedEvent event) -> STATE.clear());
	}

	/**
	 * The player list must map the UUID back to this very object; because tickets pass their
	 * stored level and connection, a ticket turns stale after a dimension change or reconnect.
	 */
	private static boolean actor(
			ServerPlayer player,
			ServerLevel level,
			ServerGamePacketListenerImpl connection
	) {
		return level.getServer().isSameThread()
				&& player.level() == level
				&& player.connection == connection
				&& connection != null
				&& connection.player == player
				&& !player.hasDisconnected()
				&& player.isAlive()
				&& !player.isRemoved()
				&& !player.isCreative()
				&& !player.isSpectator()
				&& level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
	}

	public static Ticket capture(ServerPlayer player) {
		if (!actor(
				player,
				player.level(),
				player.connection
		)) {
			return null;
		}
		var session = STATE.acquire(
				player,
				player.connection,
				player.level()
		);
		// begin followed at once by end only probes the session: if another read is already open
		// on it, begin drops the session and returns false.
		if (!STATE.begin(session)) {
			return null;
		}
		STATE.end(session);
		return new Ticket(
				player,
				session
		);
	}

	public static boolean current(Ticket ticket) {
		return ticket != null
				&& actor(
						ticket.player,
						ticket.level,
						ticket.connection
				)
				&& STATE.current(
						ticket.session,
						ticket.player,
						ticket.connection,
						ticket.level
				);
	}

	/**
	 * The currency check keeps a stale ticket from removing a newer session that replaced its own.
	 */
	public static void invalidate(Ticket ticket) {
		if (ticket != null
				&& STATE.current(
						ticket.session,
						ticket.player,
						ticket.connection,
						ticket.level
				)) {
			STATE.remove(ticket.player);
		}
	}

	private static CombatRecoveryRules.Observation read(
			Ticket ticket,
			long tick,
			int playerTick,
			BooleanSupplier valid
	) {
		// The validity check needs the ticket to be current both before and after the caller's
		// check, and needs the game tick and player tick the caller recorded, so the observation
		// counts only within that tick.
		return RifleBleedClaim.read(
				() -> CharacterProgressionApi.skillRanksSnapshot(
						ticket.level.getServer(),
						ticket.player.getUUID()
				).orElse(null),
				() -> CharacterProgressionApi.snapshot(
						ticket.player.getUUID()
				).orElse(null),
				() -> current(ticket)
						&& ticket.level.getGameTime() == tick
						&& ticket.player.tickCount == playerTick
						&& valid.getAsBoolean()
						&& current(ticket)
		);
	}

	public static void confirmed(
			Ticket ticket,
			CombatRecoveryRules.Observation paid,
			BooleanSupplier requestValid
	) {
		// used is set before any other check, so a ticket is spent even when the kill does not
		// count.
		if (ticket == null || ticket.used) {
			return;
		}
		ticket.used = true;
		if (paid == null
				|| !PowerReserveKillRules.eligible(
						paid.ranks().rank(
								CharacterSkillRanks.Role.POWER_RESERVE
						)
				)
				|| !current(ticket)
				|| !STATE.begin(ticket.session)) {
			return;
		}
		try {
			long tick = ticket.level.getGameTime();
			int playerTick = ticket.player.tickCount;
			var entry = STATE.read(ticket.session);
			var fresh = read(
					ticket,
					tick,
					playerTick,
					requestValid
			);
			// Any mismatch, a withdrawn request, a moved tick or an entry replaced during the read
			// drops the whole session rather than only skipping the buff.
			if (!CombatRecoveryRules.compatible(
					paid,
					fresh
			)
					|| !requestValid.getAsBoolean()
					|| !current(ticket)
					|| ticket.level.getGameTime() != tick
					|| ticket.player.tickCount != playerTick
					|| STATE.read(ticket.session) != entry) {
				invalidate(ticket);
				return;
			}
			// The stored window is kept only when the observation saved with it still matches the
			// fresh one; otherwise previous is null and killed opens a new window.
			var previous = entry == null
					|| !(entry.paidObservation() instanceof CombatRecoveryRules.Observation prior)
					|| !CombatRecoveryRules.compatible(
							prior,
							fresh
					)
							? null
							: entry.sample();
			var updated = PowerReserveKillRules.killed(
					previous,
					tick,
					fresh.ranks().rank(
							CharacterSkillRanks.Role.POWER_RESERVE
					)
			);
			// Kills inside a window do not extend it: a kill at tick 1000 gives 1000 to 1100, a
			// kill at 1050 returns the same sample and commits nothing, and a kill at 1100 opens
			// 1100 to 1200. commit also fails if the entry changed since it was read.
			if (updated != null && updated != previous) {
				STATE.commit(
						ticket.session,
						entry,
						new PowerReserveKillState.Entry(
								updated,
								fresh
						)
				);
			}
		} catch (RuntimeException exception) {
			invalidate(ticket);
		} finally {
			STATE.end(ticket.session);
		}
	}

	/**
	 * Never creates a session; returns null when none exists or the window has elapsed, and drops
	 * the session when a later check fails.
	 */
	public static Resistance resistance(ServerPlayer player) {
		var session = STATE.existing(player);
		if (session == null) {
			return null;
		}
		var ticket = new Ticket(
				player,
				session
		);
		if (!current(ticket) || !STATE.begin(session)) {
			return null;
		}
		try {
			var entry = STATE.read(session);
			long tick = ticket.level.getGameTime();
			int playerTick = player.tickCount;
			if (entry == null || !entry.sample().active(tick)) {
				return null;
			}
			var fresh = read(
					ticket,
					tick,
					playerTick,
					() -> true
			);
			if (entry.paidObservation() instanceof CombatRecoveryRules.Observation paid
					&& CombatRecoveryRules.compatible(
							paid,
							fresh
					)
					&& current(ticket)
					&& ticket.level.getGameTime() == tick
					&& player.tickCount == playerTick
					&& STATE.read(session) == entry) {
				return new Resistance(
						ticket,
						entry,
						fresh,
						tick,
						playerTick
				);
			}
			invalidate(ticket);
			return null;
		} catch (RuntimeException exception) {
			invalidate(ticket);
			return null;
		} finally {
			STATE.end(session);
		}
	}

	public static final class Ticket {
		private final ServerPlayer player;
		private final ServerLevel level;
		private final ServerGamePacketListenerImpl connection;
		private final PowerReserveKillState.Session session;
		private boolean used;

		private Ticket(
				ServerPlayer player,
				PowerReserveKillState.Session session
		) {
			this.player = player;
			level = player.level();
			connection = player.connection;
			this.session = session;
		}
	}

	public static final class Resistance {
		private final Ticket ticket;
		private final PowerReserveKillState.Entry entry;
		private final CombatRecoveryRules.Observation paid;
		private final long tick;
		private final int playerTick;

		private Resistance(
				Ticket ticket,
				PowerReserveKillState.Entry entry,
				CombatRecoveryRules.Observation paid,
				long tick,
				int playerTick
		) {
			this.ticket = ticket;
			this.entry = entry;
			this.paid = paid;
			this.tick = tick;
			this.playerTick = playerTick;
		}

		/**
		 * Returns 0 unless the given ranks equal those in paid, which holds the fresh observation
		 * from resistance, and nothing has changed since; otherwise the rules give 25 at rank 5
		 * inside the window.
		 */
		public int percentage(CharacterSkillRanks.Snapshot current) {
			if (current == null
					|| !current.equals(paid.ranks())
					|| !current(ticket)
					|| ticket.level.getGameTime() != tick
					|| ticket.player.tickCount != playerTick
					|| STATE.read(ticket.session) != entry) {
				return 0;
			}
			return PowerReserveKillRules.resistance(
					entry.sample(),
					tick,
					current.rank(
							CharacterSkillRanks.Role.POWER_RESERVE
					)
			);
		}
	}
}
