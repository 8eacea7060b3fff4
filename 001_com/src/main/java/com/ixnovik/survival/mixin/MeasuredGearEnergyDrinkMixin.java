/*
 * Changes the duration of energy drinks that MeasuredGearEnergyDrink supports, according to the
 * drinker's Measured-Needs rank, just before ConsumableService applies the profile. Only the
 * profile passed to apply is replaced; the player, effectiveness, side effect and definition pass
 * through untouched. The rewrite happens only on the server thread, for a live, connected,
 * non-spectator player without infinite materials whose rank and progression snapshots agree.
 * Otherwise the loaded profile is used as is.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.compat.drink.MeasuredGearEnergyDrink;
import com.ixnovik.survival.data.ConsumableProfile;
import com.ixnovik.survival.data.TimedBonuses;
import com.ixnovik.survival.engine.ConsumableService;
import com.ixnovik.survival.medicine.ProfileMedicine;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scales the duration of supported energy drinks by the Measured-Needs rank at
 * the apply call in {@link ConsumableService#finished}.
 */
@Mixin(value = ConsumableService.class, remap = false)
abstract class MeasuredGearEnergyDrinkMixin {
    /**
     * The handler is static because finished is static. Remap is off since the target is a mod
     * class, and require and allow of 1 make application fail unless apply is matched once.
     */
    @WrapOperation(
            method = "finished",
            at = @At(value = "INVOKE", target = "Lcom/ixnovik/survival/engine/ConsumableService;apply("
                    + "Lnet/minecraft/server/level/ServerPlayer;"
                    + "Lcom/ixnovik/survival/data/ConsumableProfile;"
                    + "FLcom/ixnovik/survival/medicine/ProfileMedicine;"
                    + "Lnet/minecraft/resources/Identifier;)Z"),
            require = 1, allow = 1)
    private static boolean b7$scaleGearEnergyDrink(ServerPlayer player,
                                                   ConsumableProfile profile,
                                                   float effectiveness,
                                                   ProfileMedicine sideEffect,
                                                   Identifier definition,
                                                   Operation<Boolean> original) {
        if (MeasuredGearEnergyDrink.supports(definition, profile)) {
            profile = b7$withMeasuredRegeneration(player, profile);
        }
        return original.call(player, profile, effectiveness, sideEffect, definition);
    }

    @Unique
    private static ConsumableProfile b7$withMeasuredRegeneration(ServerPlayer player,
                                                                 ConsumableProfile profile) {
        MinecraftServer server = player.level().getServer();
        // The last check requires the player list to hold this very object for the UUID, so a
        // stale or replaced player object keeps the unchanged profile.
        if (!server.isSameThread() || player.isRemoved() || !player.isAlive()
                || player.isSpectator() || player.hasInfiniteMaterials()
                || player.hasDisconnected()
                || server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return profile;
        }

        // The rank snapshot is only used when its owner revision matches the
        // progression snapshot; otherwise the profile stays unchanged.
        CharacterSkillRanks.Snapshot ranks =
                CharacterProgressionApi.skillRanksSnapshot(server, player.getUUID()).orElse(null);
        CharacterProgressionApi.Snapshot stats =
                CharacterProgressionApi.snapshot(player.getUUID()).orElse(null);
        // A missing snapshot on either side also leaves the profile unchanged.
        if (ranks == null || stats == null || ranks.ownerRevision() != stats.revision()) {
            return profile;
        }

        TimedBonuses timed = profile.timedBonuses();
        int duration = MeasuredGearEnergyDrink.duration(timed,
                ranks.rank(CharacterSkillRanks.Role.MEASURED_NEEDS));
        // Example: for a 600-tick drink, a result of 600 returns the same profile, while a result
        // of 900 builds a new profile lasting 900 ticks.
        if (duration == timed.durationTicks()) return profile;

        // The scaled bonuses keep only stamina regeneration. The other four bonus values are set
        // to 0, whatever the profile held.
        TimedBonuses scaled = new TimedBonuses(
                0f,
                timed.staminaRegeneration(),
                0f,
                0f,
                0f,
                duration);
        // Keeps the loaded audit reason.
        return new ConsumableProfile(profile.type(), profile.vitals(), scaled, profile.diseaseRisk(),
                profile.treatments(), profile.effects(), profile.consumeSeconds(), profile.remainder(),
                profile.qualityTier(), profile.auditReason());
    }
}
