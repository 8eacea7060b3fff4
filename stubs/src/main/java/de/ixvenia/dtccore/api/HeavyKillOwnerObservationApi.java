// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** Observes the progression owner around a heavy kill; b7_core's kill tracking is its own, so there is none here. */
public final class HeavyKillOwnerObservationApi {
    private HeavyKillOwnerObservationApi() {
    }

    /** The owner's ranks and ledger as one view. */
    public record View(CharacterSkillRanks.Snapshot ranks, CharacterProgressionApi.Snapshot ledger) {
    }

    /** A running observation: its current view (null once it no longer holds) until closed. */
    public static final class Observation implements AutoCloseable {
        private final Supplier<View> view;
        private boolean closed;

        public Observation(Supplier<View> view) {
            this.view = view;
        }

        public View current() {
            return closed ? null : view.get();
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /** The owner's observation around this kill; none without b7_core's kill tracking. */
    public static Observation observe(ServerPlayer player, Entity target, DamageSource source, CharacterSkillRanks.Snapshot ranks) {
        return null;
    }
}
