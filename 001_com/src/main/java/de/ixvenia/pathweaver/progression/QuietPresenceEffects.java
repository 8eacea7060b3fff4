/*
 * Applies the quiet-presence rank on the server as a sneak-speed modifier and as a visibility
 * factor against mobs. Both paths read the rank through trustedRank, which only yields a value
 * while the player is sneaking and crouching in an ordinary state. It reads the skill snapshot
 * twice, requires both reads to match and re-checks the player afterwards. A thread-local flag
 * turns nested rank reads on the same thread into an empty result. refresh drops the modifier when
 * no rank is trusted, and visibility leaves the event untouched on any doubt.
 */
package de.ixvenia.pathweaver.progression;

import de.calsator.neofab.neoforge.event.entity.living.LivingEvent;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.PathweaverProgression;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Serverseitige Quiet-Presence-Effekte: Schleichtempo und Sichtbarkeit gegenüber Mobs. */
public final class QuietPresenceEffects
{
  /**
   * Id of the only sneak-speed modifier this class adds; applySneak replaces by this id.
   */
  static final Identifier SNEAK = PathweaverProgression.id("character/quiet_presence_sneak");
  /**
   * Set only while trustedRank reads snapshots and removed in finally, so a thrown exception
   * cannot leave reads blocked.
   */
  private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

  private QuietPresenceEffects()
  {
  }

  public static void refresh(final ServerPlayer player)
  {
    final MinecraftServer server = player.level().getServer();
    // Only the live instance registered under its UUID is handled; a removed or replaced player
    // object is ignored.
    if (!server.isSameThread() || player.isRemoved()
      || server.getPlayerList().getPlayer(player.getUUID()) != player)
    {
      return;
    }
    final AttributeInstance sneak = player.getAttribute(Attributes.SNEAKING_SPEED);
    if (sneak == null)
    {
      return;
    }
    // An empty rank also means the player is not sneaking, so standing up removes the modifier on
    // the next refresh.
    final OptionalInt rank = trustedRank(player);
    if (rank.isEmpty())
    {
      sneak.removeModifier(SNEAK);
      return;
    }
    applySneak(sneak, rank.getAsInt());
  }

  public static void visibility(final LivingEvent.LivingVisibilityEvent event)
  {
    if (!(event.getEntity() instanceof final ServerPlayer player)
      || !(event.getLookingEntity() instanceof final Mob mob))
    {
      return;
    }
    final ServerLevel level = player.level();
    if (!level.getServer().isSameThread() || mob.level() != level || mob.isRemoved()
      || !mob.isAlive())
    {
      return;
    }
    // Event-Handler darf keinen unbeteiligten Chunk synchron laden oder generieren.
    final BlockPos sampled = player.blockPosition();
    // Shifting block coordinates right by 4 gives chunk coordinates, e.g. x 37 becomes chunk 2 and
    // x -1 becomes chunk -1.
    if (level.getChunkSource().getChunkNow(sampled.getX() >> 4, sampled.getZ() >> 4) == null)
    {
      return;
    }
    final int rawLight = level.getMaxLocalRawBrightness(sampled);
    final double sourceModifier = event.getVisibilityModifier();
    // Only raw light 0 to 9 is handled; brighter spots and a NaN, infinite or negative incoming
    // modifier leave visibility unchanged.
    if (!Double.isFinite(sourceModifier) || sourceModifier < 0.0
      || rawLight < 0 || rawLight > 9)
    {
      return;
    }
    final OptionalInt rank = trustedRank(player);
    // Everything sampled before the rank read is compared again (levels, mob state, looking
    // entity, player position, incoming modifier), so a change during the snapshot calls drops the
    // adjustment.
    if (rank.isEmpty() || rank.getAsInt() == 0 || player.level() != level || mob.level() != level
      || mob.isRemoved() || !mob.isAlive() || event.getLookingEntity() != mob
      || !player.blockPosition().equals(sampled)
      || Double.compare(sourceModifier, event.getVisibilityModifier()) != 0)
    {
      return;
    }
    // The factor depends on both rank and raw light and is passed to the event through
    // modifyVisibility.
    final double factor = QuietPresenceRules.visibilityFactor(rank.getAsInt(), rawLight);
    event.modifyVisibility(factor);
  }

  private static OptionalInt trustedRank(final ServerPlayer player)
  {
    final ServerLevel level = player.level();
    final ServerGamePacketListenerImpl connection = player.connection;
    final int tick = player.tickCount;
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
      // Two successive reads must be equal, and the player must be unchanged; otherwise the rank
      // is treated as unknown.
      if (first.isEmpty() || !first.equals(second) || !current(player, level, connection, tick))
      {
        return OptionalInt.empty();
      }
      return OptionalInt.of(first.orElseThrow().rank(CharacterSkillRanks.Role.QUIET_PRESENCE));
    }
    finally
    {
      READING.remove();
    }
  }

  /**
   * Level, connection and tick count captured at the start must still match, so the read is bound
   * to one tick of one connection; creative, flying, riding, gliding, sleeping and spectator
   * states never count.
   */
  private static boolean current(final ServerPlayer player, final ServerLevel level,
    final ServerGamePacketListenerImpl connection, final int tick)
  {
    final MinecraftServer server = level.getServer();
    return server.isSameThread() && player.level() == level && player.connection == connection
      && player.tickCount == tick && server.getPlayerList().getPlayer(player.getUUID()) == player
      && player.isAlive() && !player.isRemoved() && !player.isSpectator()
      && !player.getAbilities().instabuild && !player.getAbilities().flying
      && !player.isPassenger() && !player.isFallFlying() && !player.isSleeping()
      && player.isShiftKeyDown() && player.isCrouching();
  }

  static void applySneak(final AttributeInstance sneak, final int rank)
  {
    final double bonus = QuietPresenceRules.sneakBonus(rank);
    // A zero bonus clears the modifier instead of storing a zero entry.
    if (bonus == 0.0)
    {
      sneak.removeModifier(SNEAK);
      return;
    }
    final AttributeModifier current = sneak.getModifier(SNEAK);
    // An existing modifier is kept only if it is transient, uses ADD_MULTIPLIED_BASE and has
    // exactly this amount, so repeated refreshes at the same rank leave it untouched.
    if (current == null || current.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_BASE
      || Double.compare(current.amount(), bonus) != 0 || sneak.getPermanentModifiers().contains(current))
    {
      // Removing first ensures the add never meets an existing modifier with the same id.
      sneak.removeModifier(SNEAK);
      sneak.addTransientModifier(new AttributeModifier(
        SNEAK, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }
  }
}
