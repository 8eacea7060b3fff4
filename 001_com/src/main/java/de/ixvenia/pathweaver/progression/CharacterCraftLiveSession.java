/*
 * Live craft work confirmed for one player object and one installed storage. It authorizes the
 * command that completes the work it was started by, observes a critical craft as being worked on,
 * and is released once its player is gone.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.lang.ref.WeakReference;

import net.minecraft.server.level.ServerPlayer;

final class CharacterCraftLiveSession {
    private final WeakReference<ServerPlayer> player;
    private final CharacterProgressionStorage storage;
    private final CharacterCraftContract.Command started;

    private CharacterCraftLiveSession(ServerPlayer player, CharacterProgressionStorage storage,
                                      CharacterCraftContract.Command started) {
        this.player = new WeakReference<>(player);
        this.storage = storage;
        this.started = started;
    }

    static CharacterCraftLiveSession confirmed(ServerPlayer player, CharacterProgressionStorage storage,
                                               CharacterCraftContract.Command command) {
        return new CharacterCraftLiveSession(player, storage, command);
    }

    /** A unit is completed after a unit began, a cancel confirmed after a cancel began. */
    boolean authorizes(ServerPlayer candidate, CharacterProgressionStorage current, CharacterCraftContract.Command command) {
        boolean matching = command instanceof CharacterCraftContract.CompleteUnit
                ? started instanceof CharacterCraftContract.BeginUnit
                : !(command instanceof CharacterCraftContract.ConfirmCancel) || started instanceof CharacterCraftContract.BeginCancel;
        return player.get() == candidate && storage == current && matching;
    }

    boolean observes(ServerPlayer candidate, CharacterProgressionStorage current, CharacterTreeOwnerData data) {
        return player.get() == candidate && storage == current && current.treeOwnerData().orElse(null) == data;
    }

    boolean releasedPlayer(ServerPlayer candidate) {
        ServerPlayer held = player.get();
        return held == null || held == candidate;
    }
}
