/*
 * Awards kill experience to the owner of a confirmed electrical-trap kill, and only when a chain
 * of consistency checks passes. The kill handle is consumed first and closed on every return path,
 * and the victim's persistent data must yield a claimable attempt. The owner's progression
 * storage, legacy attachment and release observation are captured once. The local rank projection,
 * the API rank snapshot and the ledger must all agree before an amount is computed. The award then
 * runs through an anonymous transaction owner that re-checks every captured reference before it
 * exposes the ledger or calls the award API.
 */
package de.ixvenia.pathweaver.progression;

import de.calsator.neofab.Bruecke;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ElectricalTrapKillApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpAttempt;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpPolicy;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpService;
import de.ixvenia.pathweaver.progression.kill.ElectricalTrapExperienceRules;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Vergibt Kill-XP an den Besitzer einer bestätigten Tötung durch eine elektrische Falle. */
public final class ElectricalTrapXpService
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ElectricalTrapXpService.class);

  private ElectricalTrapXpService()
  {
  }

  public static void confirmed(
    final LivingEntity victim,
    final DamageSource source,
    final ElectricalTrapKillApi.Kill kill)
  {
    // Try-with-resources closes the kill handle on every exit, including each early return below.
    try (kill)
    {
      // Nothing is read or awarded unless consume() succeeds.
      if (!kill.consume())
      {
        return;
      }
      final CharacterKillXpAttempt attempt = CharacterKillXpAttempt.claim(Bruecke.persistentData(victim)).orElse(null);
      final ServerPlayer player = kill.owner();
      // The owner must be a player exposing CharacterLoadProvenance.Access, and the kill must
      // still be current for this exact victim and damage source.
      if (attempt == null || player == null || !kill.current(victim, source)
          || !(player instanceof final CharacterLoadProvenance.Access access))
      {
        return;
      }
      // The witness is captured now; its current() is checked again inside the transaction owner,
      // so a later provider change blocks the award.
      final CharacterProgressionApi.ProviderWitness provider =
        CharacterProgressionApi.providerWitness();
      if (!provider.bound())
      {
        return;
      }
      final UUID ownerId = player.getUUID();
      final CharacterProgressionStorage owner = CharacterProgressionOwner.existing(player);
      final ProgressionData legacy = player.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
      final CharacterLoadProvenance.ReleaseObservation observation = access.dtc$characterReleaseObservation();
      if (owner == null || owner.treeOwnerData().isEmpty() || !observation.authorizes(owner, legacy))
      {
        return;
      }
      final CharacterSkillRanks.Snapshot projection =
        CharacterSkillRankProjection.project(ownerId, owner, legacy, observation).orElse(null);
      final CharacterSkillRanks.Snapshot api =
        CharacterProgressionApi.skillRanksSnapshot(player.level().getServer(), ownerId).orElse(null);
      final CharacterProgressionApi.Snapshot ledger = CharacterProgressionApi.snapshot(ownerId).orElse(null);
      // Three views must agree: projection equals the API snapshot, the ledger revision equals the
      // API's owner revision, and the core bridge snapshot of this storage equals the ledger; any
      // missing or differing piece silently skips the award.
      if (projection == null || api == null || !projection.equals(api) || ledger == null
          || ledger.revision() != api.ownerRevision()
          || CharacterCoreBridge.snapshotOf(owner).filter(ledger::equals).isEmpty())
      {
        return;
      }
      final int rank = api.rank(CharacterSkillRanks.Role.WORKSHOP_METHOD);
      // Base experience is looked up by the victim's entity type key string, such as
      // "minecraft:zombie", then scaled by the WORKSHOP_METHOD rank.
      final int amount = ElectricalTrapExperienceRules.amount(
        CharacterKillXpPolicy.baseExperience(BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString()),
        rank);
      if (amount == 0
          || !CharacterKillXpService.missionAdmitted(CharacterProgressionApi.missionSnapshot(ownerId)))
      {
        return;
      }
      // The checks use identity (==) against the captured objects, so a replaced storage,
      // attachment or observation counts as stale even if it holds equal data.
      final CharacterKillXpAttempt.Owner transactionOwner = new CharacterKillXpAttempt.Owner()
      {
        private boolean current()
        {
          return kill.current(victim, source)
            && CharacterProgressionOwner.existing(player) == owner
            && player.getExistingDataOrNull(ModAttachments.PROGRESSION.get()) == legacy
            && access.dtc$characterReleaseObservation() == observation
            && observation.authorizes(owner, legacy)
            && provider.current();
        }

        @Override
        public Optional<CharacterProgressionApi.Snapshot> snapshot()
        {
          // Hands out the ledger captured before the amount was computed, not a fresh read.
          return current() ? Optional.of(ledger) : Optional.empty();
        }

        @Override
        public CharacterProgressionApi.AwardResult award(final CharacterProgressionApi.AwardRequest request)
        {
          // A stale owner yields unavailable() instead of reaching the award API.
          return current() ? CharacterProgressionApi.award(ownerId, request)
            : CharacterProgressionApi.AwardResult.unavailable();
        }
      };
      final CharacterProgressionApi.AwardResult result = attempt.complete(
        transactionOwner, victim.getUUID(), amount);
      // awarded, at_cap and already_applied count as final outcomes; any other code, such as
      // unavailable from a stale owner, is only logged and never retried here.
      if (!"awarded".equals(result.code()) && !"at_cap".equals(result.code())
          && !"already_applied".equals(result.code()))
      {
        LOGGER.warn("Electrical trap kill XP held for victim {}: {}; no retry",
          victim.getUUID(), result.code());
      }
    }
  }
}
