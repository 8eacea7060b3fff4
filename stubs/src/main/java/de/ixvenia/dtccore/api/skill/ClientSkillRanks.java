// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api.skill;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.world.entity.player.Player;

/** The local player's skill ranks as the client projects them, from the provider the owning mod registers. */
public final class ClientSkillRanks {
    private static Function<Player, Optional<Projection>> provider;

    private ClientSkillRanks() {
    }

    public record Projection(CharacterSkillRanks.Snapshot ranks) {
        public int rank(CharacterSkillRanks.Role role) {
            return ranks.rank(role);
        }
    }

    public static synchronized void registerProvider(Function<Player, Optional<Projection>> next) {
        provider = next;
    }

    public static Optional<Projection> read(Player player) {
        Function<Player, Optional<Projection>> current = provider;
        return current == null || player == null ? Optional.empty() : current.apply(player);
    }
}
