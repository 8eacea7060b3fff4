// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api.skill;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.world.entity.player.Player;

/** The character level the client shows, from the provider the owning mod registers. */
public final class ClientCharacterLevel {
    private static Function<Player, Optional<View>> provider;

    private ClientCharacterLevel() {
    }

    public record View(long level, long xpInLevel, long xpForNextLevel, float fraction, boolean maximum) {
    }

    public static synchronized void registerProvider(Function<Player, Optional<View>> next) {
        provider = next;
    }

    public static Optional<View> read(Player player) {
        Function<Player, Optional<View>> current = provider;
        return current == null || player == null ? Optional.empty() : current.apply(player);
    }
}
