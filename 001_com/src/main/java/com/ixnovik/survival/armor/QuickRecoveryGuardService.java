/*
 * Cancels a single zombie or animal hit on a player with Quick Recovery rank 4 or 5, and starts a
 * one-minute cooldown in the survival state. before captures a Context holding the player, level,
 * connection, container and tick, but only when the player qualifies. after then checks the
 * source, the attacker and the cooldown, reads the rank through QuickRecoveryGuardRead, writes the
 * reserved state, and only then sets the container's damage to zero. Between steps, current
 * compares the delivery against snapshots taken in after and the caller's valid check. Any
 * mismatch or runtime exception returns the original damage.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

public final class QuickRecoveryGuardService {
    private QuickRecoveryGuardService() {
    }

    public static Context before(LivingEntity entity, DamageContainer container) {
        // A null return makes after pass the damage through; only the plain DamageContainer class
        // is accepted.
        return entity instanceof ServerPlayer player && container != null && container.getClass() == DamageContainer.class
                && eligible(player, player.level())
                ? new Context(player, container) : null;
    }

    public static float after(Context context, float original, BooleanSupplier valid) {
        // Non-finite or non-positive damage is returned as is, without reading any state.
        if (context == null || !Float.isFinite(original) || original <= 0.0F) {
            return original;
        }
        try {
            ServerPlayer player = context.player;
            DamageContainer container = context.container;
            DamageSource source = container.getSource();
            if (source == null || source.getClass() != DamageSource.class || bypassed(source)) {
                return original;
            }
            Entity attacker = source.getEntity();
            // Only Zombie or Animal attackers, subclasses included, can trigger the guard; any
            // other attacker, or none, cannot.
            if (!(attacker instanceof Zombie) && !(attacker instanceof Animal)) {
                return original;
            }
            SurvivalState snapshot = player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get());
            // A running cooldown or a status list of 32 or more ends here, the same cases reserve
            // would refuse.
            if (snapshot == null || QuickRecoveryGuardRules.coolingDown(snapshot)
                    || snapshot.statuses().size() >= 32) {
                return original;
            }
            float snapshotHealth = player.getHealth();
            float snapshotAbsorption = player.getAbsorptionAmount();
            Vec3 snapshotPosition = player.position();
            // sameDelivery checks eligibility, tick, connection, source, attacker, exact damage,
            // health, absorption and position again. It also requires the survival state to still
            // be the very snapshot object.
            BooleanSupplier sameDelivery = () -> current(context, source, attacker, snapshot, original,
                    snapshotHealth, snapshotAbsorption, snapshotPosition, valid);

            // The rank is read through the guarded double snapshot, and -1 on any doubt fails
            // eligibleDamage.
            int rank = QuickRecoveryGuardRead.rank(() -> CharacterProgressionApi
                    .skillRanksSnapshot(context.level.getServer(), player.getUUID())
                    .orElse(null), sameDelivery);
            if (!QuickRecoveryGuardRules.eligibleDamage(rank, original) || !sameDelivery.getAsBoolean()) {
                return original;
            }
            SurvivalState updated = QuickRecoveryGuardRules.reserve(snapshot);
            if (!QuickRecoveryGuardRules.hasReservation(updated) || !sameDelivery.getAsBoolean()) {
                return original;
            }
            // The state is written before the damage is cleared. The check below therefore
            // compares against the updated object instead of the snapshot.
            player.setData(ModAttachments.SURVIVAL_STATE.get(), updated);
            if (!current(context, source, attacker, updated, original, snapshotHealth, snapshotAbsorption,
                    snapshotPosition, valid)
                    || !QuickRecoveryGuardRules.hasReservation(player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get()))) {
                return original;
            }
            // Both the container and the return value carry zero damage.
            container.setNewDamage(0.0F);
            return 0.0F;
        } catch (RuntimeException ignored) {
            return original;
        }
    }

    private static boolean eligible(ServerPlayer player, ServerLevel level) {
        // Players with infinite materials or riding anything are excluded.
        return level.getServer().isSameThread()
                && player.level() == level
                && player.isAlive()
                && !player.isRemoved()
                && !player.isSpectator()
                && !player.hasInfiniteMaterials()
                && !player.isPassenger()
                && player.connection != null
                && !player.hasDisconnected()
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private static boolean current(
            Context context,
            DamageSource snapshotSource,
            Entity snapshotAttacker,
            SurvivalState snapshotState,
            float snapshotFinal,
            float snapshotHealth,
            float snapshotAbsorption,
            Vec3 snapshotPosition,
            BooleanSupplier valid) {
        ServerPlayer player = context.player;
        // Damage is compared through getNewDamage as exact bits, so any other change to it after
        // the snapshot stops the guard.
        return eligible(player, context.level)
                && player.connection == context.connection
                && player.tickCount == context.tick
                && valid.getAsBoolean()
                && context.container.getSource() == snapshotSource
                && snapshotSource.getEntity() == snapshotAttacker
                && snapshotAttacker.level() == context.level
                && snapshotAttacker.isAlive()
                && !snapshotAttacker.isRemoved()
                && Float.floatToIntBits(context.container.getNewDamage()) == Float.floatToIntBits(snapshotFinal)
                && Float.floatToIntBits(player.getHealth()) == Float.floatToIntBits(snapshotHealth)
                && Float.floatToIntBits(player.getAbsorptionAmount()) == Float.floatToIntBits(snapshotAbsorption)
                && player.position().equals(snapshotPosition)
                && player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get()) == snapshotState;
    }

    private static boolean bypassed(DamageSource source) {
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypeTags.BYPASSES_EFFECTS)
                || source.is(DamageTypeTags.BYPASSES_RESISTANCE);
    }

    /**
     * Captured in before; tick and connection tie the later after call to the same tick and
     * session.
     */
    public static final class Context {
        final ServerPlayer player;
        final ServerLevel level;
        final ServerGamePacketListenerImpl connection;
        final DamageContainer container;
        final int tick;

        Context(ServerPlayer player, DamageContainer container) {
            this.player = player;
            this.container = container;
            this.level = player.level();
            this.connection = player.connection;
            this.tick = player.tickCount;
        }
    }
}
