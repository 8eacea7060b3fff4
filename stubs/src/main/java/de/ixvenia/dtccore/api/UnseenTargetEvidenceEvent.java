// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Asks listeners for evidence that the target has not seen the player; no evidence until one sets it. */
public class UnseenTargetEvidenceEvent extends Event {
    private final ServerPlayer player;
    private final Entity target;
    private Evidence evidence;

    public UnseenTargetEvidenceEvent(ServerPlayer player, Entity target) {
        this.player = player;
        this.target = target;
    }

    /** Evidence holds while current answers true. */
    @FunctionalInterface
    public interface Evidence {
        boolean current();
    }

    public ServerPlayer player() {
        return player;
    }

    public Entity target() {
        return target;
    }

    public Evidence evidence() {
        return evidence;
    }

    public void setEvidence(Evidence evidence) {
        this.evidence = evidence;
    }
}
