// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.monster.zombie.Zombie;

/** Control effects on b7_core's zombie walkers; without them there is no ticket. */
public final class ZombieWalkerControlApi {
    private ZombieWalkerControlApi() {
    }

    public interface Ticket {
        boolean current();

        Holder<MobEffect> effect();
    }

    public static Ticket observe(ServerPlayer player, Zombie zombie) {
        return null;
    }
}
