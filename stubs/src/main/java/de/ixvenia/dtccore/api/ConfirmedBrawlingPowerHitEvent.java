// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Posted once a brawling power hit has been paid and landed. */
public class ConfirmedBrawlingPowerHitEvent extends Event {
    private final ServerPlayer player;
    private final LivingEntity target;
    private final int rank;

    public ConfirmedBrawlingPowerHitEvent(ServerPlayer player, LivingEntity target, int rank) {
        this.player = player;
        this.target = target;
        this.rank = rank;
    }

    public ServerPlayer player() {
        return player;
    }

    public LivingEntity target() {
        return target;
    }

    public int rank() {
        return rank;
    }
}
