// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.zombie.Zombie;

/** Zombie head loss from b7_core; without it no head can be lost, so there is no ticket. */
public final class ZombieHeadLossApi {
    private ZombieHeadLossApi() {
    }

    /** An observed head: its damage multiplier while current, and the confirmation of its loss. */
    public interface Ticket {
        boolean current();

        double headMultiplier();

        void confirmedLoss();
    }

    public static Ticket observe(ServerPlayer player, Zombie zombie) {
        return null;
    }
}
