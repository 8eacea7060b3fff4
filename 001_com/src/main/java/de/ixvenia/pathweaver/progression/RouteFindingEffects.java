/*
 * Applies the route-finding rank on the server as a jump-strength modifier and as an adjusted
 * landing in fall events. The rank comes from trustedRank, which reads the skill snapshot twice,
 * requires equal reads and re-checks the player state. Unlike quiet presence it needs no sneaking
 * but refuses water, lava and climbable blocks. Two legacy modifiers are removed along the way:
 * the jump token on every applyJump call and the fall token when refresh finds a trusted rank.
 */
package de.ixvenia.pathweaver.progression;

import de.calsator.neofab.neoforge.event.entity.living.LivingFallEvent;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.PathweaverProgression;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Serverseitige Route-Finding-Effekte: Sprungkraft und Landung nach dem vertrauenswürdigen Rang. */
public final class RouteFindingEffects
{
  /**
   * Current jump modifier id; the two legacy ids are only ever removed, never added.
   */
  static final Identifier TREE_JUMP = PathweaverProgression.id("character/jump_technique");
  static final Identifier LEGACY_JUMP = PathweaverProgression.legacyId("skill/highbound");
  static final Identifier LEGACY_FALL = PathweaverProgression.legacyId("skill/surefoot");
  private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

  private RouteFindingEffects()
  {
  }

  public static void refresh(final ServerPlayer player)
  {
    final MinecraftServer server = player.level().getServer();
    if (!server.isSameThread() || player.isRemoved()
      || server.getPlayerList().getPlayer(player.getUUID()) != player)
    {
      return;
    }
    final AttributeInstance jump = player.getAttribute(Attributes.JUMP_STRENGTH);
    if (jump == null)
    {
      return;
    }
    // With no trusted rank only TREE_JUMP is removed; the legacy tokens stay until a refresh with
    // a trusted rank.
    final OptionalInt rank = trustedRank(player);
    if (rank.isEmpty())
    {
      jump.removeModifier(TREE_JUMP);
      return;
    }
    applyJump(jump, rank.getAsInt());
    final AttributeInstance fall = player.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER);
    if (fall != null)
    {
      // Fall reduction happens per event in falling, so the legacy fall-damage modifier is dropped
      // once a rank is trusted.
      fall.removeModifier(LEGACY_FALL);
    }
  }

  public static void falling(final LivingFallEvent event)
  {
    // A cancelled fall is left alone.
    if (!(event.getEntity() instanceof final ServerPlayer player) || event.isCanceled())
    {
      return;
    }
    final double sourceDistance = event.getDistance();
    final float sourceDamage = event.getDamageMultiplier();
    // Distance must be finite and non-negative and the damage multiplier finite and positive;
    // anything else passes through unchanged.
    if (!Double.isFinite(sourceDistance) || sourceDistance < 0.0
      || !Float.isFinite(sourceDamage) || sourceDamage <= 0.0F)
    {
      return;
    }
    final OptionalInt rank = trustedRank(player);
    // Cancellation, distance and multiplier are checked again after the rank read, so a change
    // during the snapshot calls skips the adjustment.
    if (rank.isEmpty() || rank.getAsInt() == 0 || event.isCanceled()
      || Double.compare(sourceDistance, event.getDistance()) != 0
      || Float.compare(sourceDamage, event.getDamageMultiplier()) != 0)
    {
      return;
    }
    // The new distance and multiplier are derived from the original pair and the rank, and both
    // are written back together.
    final RouteFindingRules.Landing landing =
      RouteFindingRules.landing(sourceDistance, sourceDamage, rank.getAsInt());
    event.setDistance(landing.distance());
    event.setDamageMultiplier(landing.damageMultiplier());
  }

  private static OptionalInt trustedRank(final ServerPlayer player)
  {
    final ServerLevel level = player.level();
    final ServerGamePacketListenerImpl connection = player.connection;
    final int tick = player.tickCount;
    // A nested call on the same thread, or a player not in an eligible state, gets no rank.
    if (Boolean.TRUE.equals(READING.get()) || !current(player, level, connection, tick))
    {
      return OptionalInt.empty();
    }
    READING.set(true);
    try
    {
      final Optional<CharacterSkillRanks.Snapshot> first =
        CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
      final Optional<CharacterSkillRanks.Snapshot> second =
        CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
      // Unequal reads or a changed player state make the rank unknown.
      if (first.isEmpty() || !first.equals(second) || !current(player, level, connection, tick))
      {
        return OptionalInt.empty();
      }
      return OptionalInt.of(first.orElseThrow().rank(CharacterSkillRanks.Role.ROUTE_FINDING));
    }
    finally
    {
      READING.remove();
    }
  }

  private static boolean current(final ServerPlayer player, final ServerLevel level,
    final ServerGamePacketListenerImpl connection, final int tick)
  {
    final MinecraftServer server = level.getServer();
    // Unlike the quiet-presence gate, liquids and climbables are refused and sneaking is not
    // required.
    return server.isSameThread() && player.level() == level && player.connection == connection
      && player.tickCount == tick && server.getPlayerList().getPlayer(player.getUUID()) == player
      && player.isAlive() && !player.isRemoved() && !player.isSpectator()
      && !player.getAbilities().instabuild && !player.getAbilities().flying
      && !player.isPassenger() && !player.isFallFlying() && !player.isSleeping()
      && !player.isInWater() && !player.isInLava() && !player.onClimbable();
  }

  static void applyJump(final AttributeInstance jump, final int rank)
  {
    final double bonus = RouteFindingRules.jumpStrengthBonus(rank);
    // Altes Legacy-Token am gemeinsamen Jump-Ziel entfernen.
    jump.removeModifier(LEGACY_JUMP);
    // Read before the zero check, but used only when a non-zero bonus must be compared.
    final AttributeModifier current = jump.getModifier(TREE_JUMP);
    if (bonus == 0.0)
    {
      jump.removeModifier(TREE_JUMP);
      return;
    }
    // The modifier is kept only if it is transient, ADD_MULTIPLIED_BASE and exactly this bonus;
    // otherwise it is removed and re-added as transient.
    if (current == null || current.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_BASE
      || Double.compare(current.amount(), bonus) != 0 || jump.getPermanentModifiers().contains(current))
    {
      jump.removeModifier(TREE_JUMP);
      jump.addTransientModifier(new AttributeModifier(
        TREE_JUMP, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }
  }
}
