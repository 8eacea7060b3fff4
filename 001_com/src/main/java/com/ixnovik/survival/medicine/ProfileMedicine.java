/*
 * Scores one profile-driven medicine heal for a healing bonus and XP. begin checks the profile and
 * player, takes a progression observation, and records whether the player was hurt or had a
 * treatable status. The heal code then asks confirmedFactor for its multiplier, and finish awards
 * XP after consumption. Any changed observation, lost eligibility or exception sets voided or
 * returns early, so the heal uses factor 1 and no XP is granted.
 */
package com.ixnovik.survival.medicine;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.data.ConsumableProfile;
import com.ixnovik.survival.data.ConsumableType;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Per-use Feldmedizin claim for a profile heal. */
public final class ProfileMedicine {
	private final ServerPlayer player;
	private final ServerLevel level;
	private final ConsumableProfile profile;
	private final FieldMedicineRules.Observation before;
	/**
	 * Fixed from the baseline observation; confirmedFactor demands the current rank still equal
	 * it.
	 */
	private final int rank;
	private final boolean neededHealth;
	private final boolean treatable;
	/**
	 * Once set, the factor stays 1.0 and finish awards nothing.
	 */
	private boolean voided;

	private ProfileMedicine(ServerPlayer player, ConsumableProfile profile,
			FieldMedicineRules.Observation before, boolean neededHealth,
			boolean treatable) {
		this.player = player;
		this.level = player.level();
		this.profile = profile;
		this.before = before;
		this.rank = before.medicineRank();
		this.neededHealth = neededHealth;
		this.treatable = treatable;
	}

	public static boolean medicine(ConsumableProfile profile) {
		// Null profiles fail; a MEDICINE profile qualifies only if it heals by reserve or per
		// second, or lists treatments.
		return profile != null && profile.type() == ConsumableType.MEDICINE
				&& (profile.vitals().healReserve() > 0.0F
						|| profile.vitals().healPerSecond() > 0.0F
						|| !profile.treatments().isEmpty());
	}

	public static ProfileMedicine begin(ServerPlayer player,
			ConsumableProfile profile) {
		if (!medicine(profile) || !eligible(player)) {
			return null;
		}
		try {
			SurvivalState state = player.getExistingDataOrNull(
					ModAttachments.SURVIVAL_STATE.get());
			// Without survival state no claim is made; null tells the caller to apply the native
			// dose.
			if (state == null) {
				return null;
			}
			FieldMedicineRules.Observation before = observe(player);
			if (before == null) {
				return null;
			}
			// A treatment counts only when its id, in string form, matches a status the player
			// currently has.
			boolean treatable = profile.treatments().stream()
					.anyMatch(id -> state.hasStatus(id.toString()));
			return new ProfileMedicine(player, profile, before, player.isHurt(), treatable);
		} catch (RuntimeException exception) {
			DtcSurvivalMod.LOGGER.warn(
					"Feldmedizin observation unavailable for {}; native dose without bonus",
					player.getUUID(), exception);
			return null;
		}
	}

	public float factor() {
		return FieldMedicineRules.healFactor(rank);
	}

	int rank() {
		return rank;
	}

	/** Fails closed if any owner/server/progression observation changed before the consumer. */
	public float confirmedFactor() {
		if (voided) {
			return 1.0F;
		}
		try {
			// The player must also still be in the begin level. Compatibility plus an unchanged
			// rank yields the bonus; anything else voids the claim permanently.
			FieldMedicineRules.Observation current = eligible(player)
					&& player.level() == level ? observe(player) : null;
			if (current != null && FieldMedicineRules.compatible(before, current)
					&& current.medicineRank() == rank) {
				return factor();
			}
		} catch (RuntimeException exception) {
			DtcSurvivalMod.LOGGER.warn(
					"Feldmedizin rank check before the dose unavailable for {}; native dose without bonus",
					player.getUUID(), exception);
		}
		voided = true;
		return 1.0F;
	}

	boolean voided() {
		return voided;
	}

	/** Awards Feldmedizin XP once after a consumed dose that met a health or treatment need. */
	public void finish(boolean consumed) {
		// Requires a consumed, non-voided use by the same eligible player in the same level, plus
		// either a positive scaled reserve heal for a player hurt at begin or a treatable status.
		// With healReserve 0 and nothing treatable, nothing is awarded.
		if (voided || !consumed || !eligible(player) || player.level() != level
				|| !(neededHealth && profile.vitals().healReserve() * factor() > 0.0F
						|| treatable)) {
			return;
		}
		try {
			FieldMedicineRules.Observation last = observe(player);
			if (last == null || !FieldMedicineRules.compatible(before, last)
					|| last.ledger().isEmpty()) {
				return;
			}
			// Uses the same mission gate as the consumable path.
			if (last.ranks().isPresent() && !MedicalUseScope.missionAdmitted(
					CharacterProgressionApi.missionSnapshot(player.getUUID()))) {
				return;
			}
			// XP comes from the profile's quality tier and the rank fixed at begin, tagged with
			// the latest ledger revision.
			CharacterProgressionApi.AwardResult result = CharacterProgressionApi.award(
					player.getUUID(), new CharacterProgressionApi.AwardRequest(
							CharacterProgressionApi.AwardSource.MEDICINE_CONSUMED,
							UUID.randomUUID(),
							FieldMedicineRules.profileXp(profile.qualityTier(), rank),
							last.ledger().orElseThrow().revision()));
			if (!"awarded".equals(result.code()) && !"at_cap".equals(result.code())) {
				DtcSurvivalMod.LOGGER.warn(
						"Feldmedizin XP rejected for {}: {}; no retry",
						player.getUUID(), result.code());
			}
		} catch (RuntimeException exception) {
			DtcSurvivalMod.LOGGER.error(
					"Feldmedizin XP outcome unavailable or uncertain for {}; no retry",
					player.getUUID(), exception);
		}
	}

	private static boolean eligible(ServerPlayer player) {
		// Also rejects null players and non-server levels before reading the server.
		if (!(player != null && player.level() instanceof ServerLevel)) {
			return false;
		}
		MinecraftServer server = player.level().getServer();
		return server.isSameThread() && player.isAlive() && !player.isRemoved()
				&& !player.isSpectator() && !player.hasInfiniteMaterials()
				&& server.getPlayerList().getPlayer(player.getUUID()) == player;
	}

	private static FieldMedicineRules.Observation observe(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		// Unlike the consumable path, no stack checks sit between reads. Unequal rank snapshots,
		// or an IllegalArgumentException from the Observation constructor, yield null.
		var firstRanks = CharacterProgressionApi
				.skillRanksSnapshot(server, player.getUUID());
		Optional<CharacterProgressionApi.Snapshot> ledger = CharacterProgressionApi
				.snapshot(player.getUUID());
		var secondRanks = CharacterProgressionApi
				.skillRanksSnapshot(server, player.getUUID());
		if (!firstRanks.equals(secondRanks)) {
			return null;
		}
		try {
			return new FieldMedicineRules.Observation(secondRanks, ledger);
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}
}
