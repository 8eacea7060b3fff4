// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Kills made by b7_core's electrical traps, credited to the trap's owner; without traps there are none. */
public final class ElectricalTrapKillApi {
    private ElectricalTrapKillApi() {
    }

    /** One trap kill; it can be consumed (credited) once, and holds only until closed. */
    public static final class Kill implements AutoCloseable {
        private final ServerPlayer owner;
        private final LivingEntity victim;
        private final DamageSource source;
        private boolean consumed;
        private boolean closed;

        public Kill(ServerPlayer owner, LivingEntity victim, DamageSource source) {
            this.owner = owner;
            this.victim = victim;
            this.source = source;
        }

        /** Whether this kill is still open and is the one of this victim and damage source. */
        public boolean current(LivingEntity victim, DamageSource source) {
            return !closed && this.victim == victim && this.source == source;
        }

        @Override
        public void close() {
            closed = true;
        }

        public ServerPlayer owner() {
            return owner;
        }

        public LivingEntity victim() {
            return victim;
        }

        public boolean consume() {
            if (consumed || closed) return false;
            consumed = true;
            return true;
        }
    }

    public static Kill read(LivingEntity victim, DamageSource source) {
        return null;
    }
}
