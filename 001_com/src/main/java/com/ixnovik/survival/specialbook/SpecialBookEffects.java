/*
 * Decides whether a server player currently benefits from a Special Book effect, and how much.
 * `learned` combines player eligibility, the runtime allow-list and the player's stored book data.
 * The contribution helpers build on `learned` and collapse any denial to zero. `state` returns the
 * separate effect attachment, or an empty default.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.registry.ModAttachments;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Effect-activation gate for Special Books. */
public final class SpecialBookEffects {
    private SpecialBookEffects() {}

    /** Returns the effect only when the kind is active at runtime and the player has learned its source. */
    public static Optional<SpecialBookEffectSpec> learned(ServerPlayer player, SpecialBookEffectKind kind) {
        // Ineligible players and kinds that are not active get nothing, whatever books they have
        // read.
        if (player == null || kind == null || !eligible(player) || !SpecialBookRuntimeStatus.isActive(kind))
            return Optional.empty();
        var data = player.getExistingDataOrNull(ModAttachments.SPECIAL_BOOKS.get());
        if (data == null) return Optional.empty();
        var source = SpecialBookDefinitions.source(kind);
        // A completion source needs the whole series finished. Any other source needs the exact
        // series and band volume.
        boolean learned = source.completion() ? data.complete(source.series())
                : data.has(new SpecialBookId(source.series(), source.band()));
        return learned ? Optional.of(SpecialBookDefinitions.effect(kind)) : Optional.empty();
    }

    public static double contribution(ServerPlayer player, SpecialBookEffectKind kind) {
        return learned(player, kind).map(SpecialBookEffectSpec::contribution).orElse(0.0D);
    }

    public static double combined(ServerPlayer player, SpecialBookEffectChannel channel,
                                  SpecialBookEffectKind... kinds) {
        double sum = 0.0D;
        for (var kind : kinds) {
            // A kind from another channel throws even if the player has not learned it, because
            // the check runs before the lookup.
            if (kind.channel() != channel) throw new IllegalArgumentException(kind + " is not in " + channel);
            sum += contribution(player, kind);
        }
        // The sum of all listed contributions is clamped once by the channel, not per kind.
        return channel.clamp(sum);
    }

    public static SpecialBookEffectData state(ServerPlayer player) {
        var data = player.getExistingDataOrNull(ModAttachments.SPECIAL_BOOK_EFFECTS.get());
        return data == null ? SpecialBookEffectData.empty() : data;
    }

    public static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isRemoved()
                && !player.isSpectator() && !player.getAbilities().instabuild
                && !player.hasDisconnected();
    }
}
