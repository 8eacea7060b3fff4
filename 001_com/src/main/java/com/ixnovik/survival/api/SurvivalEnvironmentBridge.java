/*
 * Contract through which integrations read a server player's hydration, temperatures, wetness,
 * armor protection and combined EnvironmentSnapshot; changeHydration, which applies a delta, is
 * the only method that changes state.
 */
package com.ixnovik.survival.api;

import net.minecraft.server.level.ServerPlayer;

/** Survival and environment state of a player, for integrations. */
public interface SurvivalEnvironmentBridge {
    float hydration(ServerPlayer player);
    float maximumHydration(ServerPlayer player);
    float bodyTemperature(ServerPlayer player);
    float environmentTemperature(ServerPlayer player);

    float wetness(ServerPlayer player);

    ArmorProtection armorProtection(ServerPlayer player);

    EnvironmentSnapshot snapshot(ServerPlayer player);
    void changeHydration(ServerPlayer player, float delta);
}
