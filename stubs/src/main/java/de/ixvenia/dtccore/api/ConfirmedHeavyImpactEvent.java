// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Posted for a confirmed heavy impact; valid only until its poster closes it. */
public class ConfirmedHeavyImpactEvent extends Event implements AutoCloseable {
    private final ServerPlayer player;
    private final Entity target;
    private final CharacterSkillRanks.Snapshot ranks;
    private boolean open = true;

    public ConfirmedHeavyImpactEvent(ServerPlayer player, Entity target, CharacterSkillRanks.Snapshot ranks) {
        this.player = player;
        this.target = target;
        this.ranks = ranks;
    }

    public ServerPlayer player() {
        return player;
    }

    public Entity target() {
        return target;
    }

    public CharacterSkillRanks.Snapshot ranks() {
        return ranks;
    }

    public boolean current() {
        return open;
    }

    @Override
    public void close() {
        open = false;
    }
}
