// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.server;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/** b7_core's light brawling windup; b7_survival wraps its swing by mixin. */
public final class BrawlingLightWindupService {
    private BrawlingLightWindupService() {
    }

    /** The windup starts with the hand's swing, which the client already shows its player (no self update); the ticks' timing is b7_core's own. */
    public static void start(ServerPlayer player, InteractionHand hand, int ticks) {
        ((LivingEntity) player).swing(hand, false);
    }
}
