/*
 * Awards character progression XP when a player's kill of a mob is confirmed, and exposes a
 * per-thread witness of the kill being processed. confirmedDeath records a NativeKillWitness in a
 * thread-local when the killer is a server player who struck directly and holds kill credit. It
 * then runs the award path and restores whatever witness was there before. The award path sends
 * electrical-trap kills elsewhere, prices monsters and animals by separate policies, and claims
 * the victim once through its persistent data. It completes the award through an Owner whose
 * callbacks re-check that player, victim, tick and quote are still current, and it logs any
 * failure without retrying.
 */
package de.ixvenia.pathweaver.progression.kill;

import de.calsator.neofab.Bruecke;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ElectricalTrapKillApi;
import de.ixvenia.dtccore.api.NightKillExperienceApi;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.ElectricalTrapXpService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CharacterKillXpService {
	private static final Logger LOGGER = LoggerFactory.getLogger(CharacterKillXpService.class);
	/**
	 * Holds the witness of the death being handled on this thread; nested confirmedDeath calls
	 * save it and put it back.
	 */
	private static final ThreadLocal<NativeKillWitness> NATIVE_KILL = new ThreadLocal<>();

	private CharacterKillXpService() {
	}

	/**
	 * With no source no witness is made, so nativeKillWitness returns null for the whole call.
	 */
	public static void confirmedDeath(LivingEntity victim) {
		confirmedDeath(victim, null);
	}

	public static void confirmedDeath(LivingEntity victim, DamageSource source) {
		NativeKillWitness outer = NATIVE_KILL.get();
		// A nested call marks the outer witness invalid for good, so it no longer passes current()
		// even after it is restored.
		if (outer != null) {
			outer.invalid = true;
		}
		// A witness needs a direct hit from the credited player on a victim already dead; a
		// projectile, whose direct entity is not the player, gives none.
		NativeKillWitness witness = source != null
				&& source.getEntity() instanceof ServerPlayer player
				&& source.getDirectEntity() == player
				&& !victim.isAlive()
				&& victim.getKillCredit() == player
				? new NativeKillWitness(player, victim, source)
				: null;
		// Removing the entry keeps a nested death without a witness from seeing the outer one.
		if (witness == null) {
			NATIVE_KILL.remove();
		} else {
			NATIVE_KILL.set(witness);
		}
		try {
			awardConfirmedDeath(victim, source);
		} finally {
			// Invalidating here makes any reference a caller kept stop passing current() once this
			// call returns.
			if (witness != null) {
				witness.invalid = true;
			}
			// Puts back the outer witness, which stays invalid, so the thread-local matches its
			// state before the call.
			if (outer == null) {
				NATIVE_KILL.remove();
			} else {
				NATIVE_KILL.set(outer);
			}
		}
	}

	/**
	 * Returns the witness only while it is the one set on this thread, the same player, victim and
	 * source objects are passed, and the kill is unchanged on the same tick; otherwise null.
	 */
	public static NativeKillWitness nativeKillWitness(
			ServerPlayer player,
			LivingEntity victim,
			DamageSource source) {
		NativeKillWitness witness = NATIVE_KILL.get();
		return witness != null && witness.current(player, victim, source)
				? witness : null;
	}

	private static void awardConfirmedDeath(
			LivingEntity victim,
			DamageSource source) {
		try {
			// Trap kills go wholly to ElectricalTrapXpService and get no regular kill XP.
			var trapKill = ElectricalTrapKillApi.read(victim, source);
			if (trapKill != null) {
				ElectricalTrapXpService.confirmed(victim, source, trapKill);
				return;
			}
			// Only mobs still present in a server level, handled on the server thread, go on.
			if (!(victim instanceof Mob)
					|| !(victim.level() instanceof ServerLevel level)
					|| !level.getServer().isSameThread()
					|| victim.isRemoved()) {
				return;
			}
			String victimId = BuiltInRegistries.ENTITY_TYPE
					.getKey(victim.getType()).toString();
			// A positive monster value wins, and zero falls through to animal pricing. For
			// example, monster 0 and an animal priced 3 gives baseXp 3.
			int monsterXp = CharacterKillXpPolicy.baseExperience(victimId);
			int baseXp = monsterXp > 0
					? monsterXp
					: animalExperience(victim);
			// Zero XP, credit to something other than a server player, or an ineligible player
			// ends here before any claim is taken.
			if (baseXp == 0
					|| !(victim.getKillCredit() instanceof ServerPlayer player)
					|| !eligible(player, level, victim)) {
				return;
			}
			// Animal kills, marked by monsterXp 0, record spawn reason, tick and price so the
			// award is dropped if any of them changes. Monster kills use null, which currentAnimal
			// treats as always current.
			AnimalClaim animalClaim =
					monsterXp == 0
							? new AnimalClaim(
									victim, level, player,
									player.connection,
									victim.getUUID(),
									Bruecke.spawnType((Mob) victim),
									level.getGameTime(),
									baseXp)
							: null;
			if (!currentAnimal(animalClaim)) {
				return;
			}
			// The claim comes from the victim's persistent data, and an empty result stops the
			// award.
			Optional<CharacterKillXpAttempt> claim =
					CharacterKillXpAttempt.claim(
							Bruecke.persistentData(victim));
			if (claim.isEmpty()) {
				return;
			}
			KillFrame frame = new KillFrame(
					victim, level, player, player.connection,
					victim.getUUID(), level.getGameTime());
			// The quote is read before the frame is re-checked, so a quote read after the kill
			// went stale is not used.
			NightKillExperienceApi.Quote sealedQuote =
					NightKillExperienceApi.read(player);
			if (!frame.current() || !currentAnimal(animalClaim)) {
				return;
			}
			// Only a quote whose percent is 5 is kept; any other quote, or none, gives the amount
			// with 0 percent.
			NightKillExperienceApi.Quote quote =
					sealedQuote != null && sealedQuote.percent() == 5
							? sealedQuote
							: null;
			int amount = NightKillExperienceRules.amount(baseXp,
					quote == null ? 0 : quote.percent());
			// Each callback re-checks eligibility, admission, the animal claim and the quote, so
			// complete() cannot read or award for a kill that went stale between steps.
			CharacterKillXpAttempt.Owner owner =
					new CharacterKillXpAttempt.Owner() {
						@Override
						public Optional<CharacterProgressionApi.Snapshot>
								snapshot() {
							if (!eligible(player, level, victim)
									|| !admitted(player)
									|| !currentAnimal(animalClaim)
									|| !currentQuote(frame, quote)) {
								return Optional.empty();
							}
							// The checks run again after the snapshot is read, so a snapshot taken
							// while state changed comes back empty.
							var current =
									CharacterProgressionApi.snapshot(
											player.getUUID());
							return eligible(player, level, victim)
									&& currentAnimal(animalClaim)
									&& currentQuote(frame, quote)
									? current : Optional.empty();
						}

						@Override
						public CharacterProgressionApi.AwardResult award(
								CharacterProgressionApi.AwardRequest request) {
							return eligible(player, level, victim)
									&& admitted(player)
									&& currentAnimal(animalClaim)
									&& currentQuote(frame, quote)
									? CharacterProgressionApi.award(
											player.getUUID(), request)
									: CharacterProgressionApi.AwardResult
											.unavailable();
						}
					};
			// complete() uses up the claim, and a held or rejected result is only logged; this
			// method makes no retry.
			CharacterProgressionApi.AwardResult result =
					claim.orElseThrow().complete(
							owner,
							victim.getUUID(),
							amount);
			// These three codes count as settled; any other code is warned about.
			if (!"awarded".equals(result.code())
					&& !"at_cap".equals(result.code())
					&& !"already_applied".equals(result.code())) {
				LOGGER.warn(
						"Confirmed kill XP was held/rejected for player {} "
								+ "victim {}: {}; no retry",
						new Object[] {
								player.getUUID(),
								victim.getUUID(),
								result.code()
						});
			}
		} catch (RuntimeException exception) {
			// Any runtime failure is logged with the victim id, and the outcome is left as it
			// stands.
			LOGGER.error(
					"Confirmed kill XP outcome uncertain for victim {}; no retry",
					victim.getUUID(), exception);
		}
	}

	/**
	 * Checks the frame on both sides of the quote's own check, so a change during the quote test
	 * still fails it; a null quote needs only the frame.
	 */
	private static boolean currentQuote(
			KillFrame frame,
			NightKillExperienceApi.Quote quote) {
		return frame.current()
				&& (quote == null || quote.current().getAsBoolean())
				&& frame.current();
	}

	/**
	 * Non-animals are worth 0; the animal policy weighs type id, class, spawn reason, baby state
	 * and taming.
	 */
	private static int animalExperience(LivingEntity victim) {
		if (!(victim instanceof Animal animal)) {
			return 0;
		}
		return CharacterAnimalKillXpPolicy.baseExperience(
				BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType())
						.toString(), animal.getClass(),
				Bruecke.spawnType(animal),
				animal.isBaby(),
				animal instanceof TamableAnimal tamable
						&& tamable.isTame());
	}

	private static boolean currentAnimal(AnimalClaim claim) {
		return claim == null || claim.current();
	}

	/**
	 * Live presence (server thread, not removed, same level, and the player list still mapping the
	 * UUID to this object) is folded into one flag. That flag is passed to the policy with
	 * creative mode, spectator mode and the victim type.
	 */
	private static boolean eligible(
			ServerPlayer player,
			ServerLevel level,
			LivingEntity victim) {
		MinecraftServer server = level.getServer();
		return CharacterKillXpPolicy.eligiblePlayer(
				server.isSameThread()
						&& !player.isRemoved()
						&& player.level() == level
						&& server.getPlayerList()
								.getPlayer(player.getUUID())
						== player,
				player.hasInfiniteMaterials(),
				player.isSpectator(),
				BuiltInRegistries.ENTITY_TYPE.getKey(
						victim.getType()).toString());
	}

	/**
	 * A player with an empty tree view is admitted directly; otherwise the mission snapshot
	 * decides.
	 */
	private static boolean admitted(ServerPlayer player) {
		if (CharacterProgressionOwner.treeView(player).isEmpty()) {
			return true;
		}
		return missionAdmitted(CharacterProgressionApi.missionSnapshot(
				player.getUUID()));
	}

	/**
	 * READY expects a book and throws without one, and it admits only while no reward slot is
	 * physically APPLYING. UNAVAILABLE and RECOVERY_REQUIRED never admit.
	 */
	public static boolean missionAdmitted(
			CharacterProgressionApi.MissionSnapshot snapshot) {
		return switch (snapshot.status()) {
			case UNAVAILABLE, RECOVERY_REQUIRED -> false;
			case UNENROLLED -> true;
			case READY -> snapshot.book().orElseThrow().slots()
					.stream().noneMatch(slot -> slot.physical()
							== MissionRewardReceipt.PhysicalState
									.APPLYING);
		};
	}

	/**
	 * Captures the killing player, victim, source, thread, connection, level and tick when built.
	 * invalid is set when the owning confirmedDeath call ends or a nested one starts.
	 */
	public static final class NativeKillWitness {
		private final ServerPlayer player;
		private final LivingEntity victim;
		private final DamageSource source;
		private final Thread thread = Thread.currentThread();
		private final Object connection;
		private final ServerLevel level;
		private final long tick;
		private boolean invalid;

		private NativeKillWitness(
				ServerPlayer player,
				LivingEntity victim,
				DamageSource source) {
			this.player = player;
			this.victim = victim;
			this.source = source;
			this.connection = player.connection;
			// The level comes from the player, so current() also requires the victim to be in that
			// same level.
			this.level = player.level();
			this.tick = level.getGameTime();
		}

		private boolean current(
				ServerPlayer currentPlayer,
				LivingEntity currentVictim,
				DamageSource currentSource) {
			// Identity comparisons are used throughout, so a reconnect, a respawn or another
			// entity with the same UUID fails the check.
			return !invalid
					&& Thread.currentThread() == thread
					&& NATIVE_KILL.get() == this
					&& player == currentPlayer
					&& victim == currentVictim
					&& source == currentSource
					&& level.getServer().isSameThread()
					&& player.level() == level
					&& victim.level() == level
					&& level.getGameTime() == tick
					&& player.connection != null
					&& player.connection == connection
					&& player.connection.player == player
					&& !player.hasDisconnected()
					&& !player.isRemoved()
					&& player.isAlive()
					&& level.getServer().getPlayerList()
							.getPlayer(player.getUUID()) == player
					&& level.getEntity(victim.getUUID()) == victim
					&& !victim.isRemoved()
					&& !victim.isAlive()
					&& victim.getKillCredit() == player;
		}
	}

	/**
	 * Kill state captured once the claim is taken. current() holds only within the same tick, with
	 * the same connection, and while the dead victim is still the registered entity crediting that
	 * player.
	 */
	private record KillFrame(
			LivingEntity victim,
			ServerLevel level,
			ServerPlayer player,
			ServerGamePacketListenerImpl connection,
			UUID victimId,
			long tick) {
		private boolean current() {
			return eligible(player, level, victim)
					&& level.getGameTime() == tick
					&& connection != null
					&& player.connection == connection
					&& !player.hasDisconnected()
					&& connection.player == player
					&& victim.level() == level
					&& !victim.isRemoved()
					&& !victim.isAlive()
					&& victim.getUUID().equals(victimId)
					&& level.getEntity(victimId) == victim
					&& victim.getKillCredit() == player;
		}
	}

	/**
	 * Besides presence, compares the spawn reason and a freshly computed animal price with the
	 * recorded ones, so any change voids the award.
	 */
	private record AnimalClaim(
			LivingEntity victim,
			ServerLevel level,
			ServerPlayer player,
			ServerGamePacketListenerImpl connection,
			UUID victimId,
			EntitySpawnReason spawnType,
			long tick,
			int baseXp) {
		private boolean current() {
			return level.getServer().isSameThread()
					&& level.getGameTime() == tick
					&& victim.level() == level
					&& !victim.isRemoved()
					&& victim.getUUID().equals(victimId)
					&& level.getEntity(victimId) == victim
					&& victim.getKillCredit() == player
					&& eligible(player, level, victim)
					&& connection != null
					&& player.connection == connection
					&& !player.hasDisconnected()
					&& Bruecke.spawnType((Mob) victim) == spawnType
					&& animalExperience(victim) == baseXp;
		}
	}
}
