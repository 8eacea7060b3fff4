/*
 * Answers survival queries for a server player by reading the SURVIVAL_STATE attachment and
 * ArmorCache. It keeps one EnvironmentSnapshot per player UUID. `snapshot` returns the cached
 * entry and samples only on the first request. `resample` replaces the entry and writes the
 * sampled temperatures and wetness back into the attachment. `forget` and `clear` drop entries, so
 * the next `snapshot` call samples again.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.api.ArmorProtection;
import com.ixnovik.survival.api.EnvironmentSnapshot;
import com.ixnovik.survival.api.SurvivalEnvironmentBridge;
import com.ixnovik.survival.armor.ArmorCache;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side bridge that caches one environment snapshot per player.
 */
public final class DtcEnvironmentBridge implements SurvivalEnvironmentBridge {
    /**
     * Keyed by UUID, not player object, so a cached entry stays until resample, forget or clear
     * replaces or removes it.
     */
    private final Map<UUID, EnvironmentSnapshot> snapshots = new HashMap<>();

    @Override
    public float hydration(ServerPlayer player) {
        return state(player).hydration();
    }

    @Override
    public float maximumHydration(ServerPlayer player) {
        return state(player).maxHydration();
    }

    @Override
    public float bodyTemperature(ServerPlayer player) {
        return state(player).bodyTemperature();
    }

    @Override
    public float environmentTemperature(ServerPlayer player) {
        return state(player).environmentTemperature();
    }

    @Override
    public float wetness(ServerPlayer player) {
        return state(player).wetness();
    }

    @Override
    public ArmorProtection armorProtection(ServerPlayer player) {
        return ArmorCache.get(player);
    }

    @Override
    public EnvironmentSnapshot snapshot(ServerPlayer player) {
        // Samples only when no entry exists; repeat calls return the stored snapshot even after
        // the player's state or position has changed.
        return snapshots.computeIfAbsent(player.getUUID(), id -> {
            SurvivalState state = state(player);
            return EnvironmentSampler.sample(player, state.environmentTemperature(),
                    state.bodyTemperature(), state.wetness(), ArmorCache.get(player));
        });
    }

    /**
     * The sampler's previous-value inputs come from the attachment, and its outputs are written
     * back, so each call moves air, body and wetness one smoothing step further toward their
     * targets.
     */
    public EnvironmentSnapshot resample(ServerPlayer player) {
        SurvivalState state = state(player);
        EnvironmentSnapshot snapshot = EnvironmentSampler.sample(player, state.environmentTemperature(),
                state.bodyTemperature(), state.wetness(), ArmorCache.get(player));
        snapshots.put(player.getUUID(), snapshot);
        SurvivalStateEditor editor = new SurvivalStateEditor(state);
        editor.environmentTemperature = snapshot.ambientCelsius();
        editor.bodyTemperature = snapshot.bodyCelsius();
        editor.wetness = snapshot.wetness();
        player.setData(ModAttachments.SURVIVAL_STATE.get(), editor.build());
        return snapshot;
    }

    @Override
    public void changeHydration(ServerPlayer player, float amount) {
        // Guards the write below, since `amount` is added without a bound here and the result is
        // stored on the player's attachment.
        if (player.level().isClientSide()) {
            throw new IllegalStateException("Hydration mutation is server-only");
        }
        SurvivalStateEditor editor = new SurvivalStateEditor(state(player));
        editor.hydration += amount;
        player.setData(ModAttachments.SURVIVAL_STATE.get(), editor.build());
    }

    public void clear() {
        snapshots.clear();
    }

    public void forget(UUID playerId) {
        snapshots.remove(playerId);
    }

    private static SurvivalState state(ServerPlayer player) {
        return player.getData(ModAttachments.SURVIVAL_STATE.get());
    }
}
