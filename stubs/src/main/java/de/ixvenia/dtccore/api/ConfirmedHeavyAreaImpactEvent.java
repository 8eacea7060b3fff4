// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/**
 * Posted for a confirmed heavy area impact. It can only be opened while the registered source
 * hands out an authority for exactly this player, target and rank snapshot.
 */
public class ConfirmedHeavyAreaImpactEvent extends Event implements AutoCloseable {
    private static Source source;

    private final ServerPlayer player;
    private final Entity target;
    private final CharacterSkillRanks.Snapshot ranks;
    private final Authority authority;

    private ConfirmedHeavyAreaImpactEvent(ServerPlayer player, Entity target, CharacterSkillRanks.Snapshot ranks, Authority authority) {
        this.player = player;
        this.target = target;
        this.ranks = ranks;
        this.authority = authority;
    }

    /** What the source grants: whether the impact is still current and may count a dead primary target. */
    public interface Authority {
        boolean current();

        boolean permitsDeadPrimary();

        void close();
    }

    @FunctionalInterface
    public interface Source {
        Authority authority(ServerPlayer player, Entity target, CharacterSkillRanks.Snapshot ranks);
    }

    public static synchronized void registerSource(Source next) {
        source = next;
    }

    /** The event for this impact, or null when no source grants an authority for it. */
    public static ConfirmedHeavyAreaImpactEvent open(ServerPlayer player, Entity target, CharacterSkillRanks.Snapshot ranks) {
        Source current = source;
        Authority authority = current == null ? null : current.authority(player, target, ranks);
        return authority == null ? null : new ConfirmedHeavyAreaImpactEvent(player, target, ranks, authority);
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
        return authority.current();
    }

    public boolean permitsDeadPrimary() {
        return authority.permitsDeadPrimary();
    }

    @Override
    public void close() {
        authority.close();
    }
}
