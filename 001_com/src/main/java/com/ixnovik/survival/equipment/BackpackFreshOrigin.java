/*
 * Decides whether a managed player has no saved player data on disk by checking that neither the
 * .dat nor the .dat_old file for the resolved UUID exists in the server's player directory. When
 * in doubt it answers false, so unmanaged players and a SecurityException both report the data as
 * possibly present.
 */
package com.ixnovik.survival.equipment;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class BackpackFreshOrigin {
    private BackpackFreshOrigin() {}

    static boolean provenAbsent(ServerPlayer player) {
        if (!BackpackStorage.managed(player)) {
            return false;
        }
        MinecraftServer server = player.level().getServer();
        UUID resolved = player.getUUID();
        UUID singlePlayer = server.getWorldData().getSinglePlayerUUID();
        // The singleplayer owner's data is keyed by the world's stored UUID.
        if (server.isSingleplayerOwner(player.nameAndId()) && singlePlayer != null) {
            resolved = singlePlayer;
        }
        try {
            return pathsAbsent(server.getPlayerList().getPlayerIo().getPlayerDir().toPath(), resolved);
        } catch (SecurityException ignored) {
            return false;
        }
    }

    static boolean pathsAbsent(Path playerDir, UUID owner) {
        // Because of NOFOLLOW_LINKS, a symlink at either name counts as present even if its target
        // is missing. Files.notExists also returns false when existence cannot be checked.
        return Files.notExists(playerDir.resolve(owner + ".dat"), LinkOption.NOFOLLOW_LINKS)
                && Files.notExists(playerDir.resolve(owner + ".dat_old"), LinkOption.NOFOLLOW_LINKS);
    }
}
