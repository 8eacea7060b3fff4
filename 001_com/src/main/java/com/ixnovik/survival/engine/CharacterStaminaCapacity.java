/*
 * Copies a player's maximum stamina from the character progression vitals snapshot into a survival
 * state editor. It then lowers the current stamina if it now exceeds the effective cap.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.data.TimedBonusStatus;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class CharacterStaminaCapacity {
    private CharacterStaminaCapacity() {
    }

    static void refresh(ServerPlayer player, SurvivalStateEditor editor) {
        MinecraftServer server = player.level().getServer();
        if (!server.isSameThread()
                || player.isRemoved()
                || server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return;
        }
        Optional<CharacterProgressionApi.VitalsSnapshot> snapshot =
                CharacterProgressionApi.vitalsSnapshot(server, player.getUUID());
        // The player is checked again after the external lookup, so a snapshot is applied only if
        // the same player is still registered on the same server.
        if (player.isRemoved()
                || player.level().getServer() != server
                || server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return;
        }
        apply(editor, snapshot);
    }

    static void apply(
            SurvivalStateEditor editor,
            Optional<CharacterProgressionApi.VitalsSnapshot> snapshot
    ) {
        Objects.requireNonNull(editor);
        Objects.requireNonNull(snapshot);
        // An empty snapshot leaves both maxStamina and stamina untouched.
        if (snapshot.isEmpty()) {
            return;
        }
        editor.maxStamina = snapshot.orElseThrow()
                .maxStamina();
        float effectiveMaxStamina = TimedBonusStatus
                .view(editor.statuses)
                .effectiveMaxStamina(editor.maxStamina);
        // Timed bonuses can raise or lower the cap. With stamina at 120 and an effective maximum
        // of 100, stamina becomes 100; with stamina at 80 it stays at 80.
        editor.stamina = Math.min(editor.stamina, effectiveMaxStamina);
    }
}
