package de.calsator.neofab.neoforge.event.entity.living;

import de.calsator.neofab.neoforge.event.entity.EntityEvent;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.Event;

/** Ereignisse rund um das Erscheinen von Mobs. */
public abstract class MobSpawnEvent extends EntityEvent {
    protected MobSpawnEvent(Mob mob) {
        super(mob);
    }

    /** Darf ein Mob an einer Stelle erscheinen, aus welchem Grund? */
    public static class SpawnPlacementCheck extends Event {
        private final EntitySpawnReason spawnType;

        public SpawnPlacementCheck(EntitySpawnReason spawnType) {
            this.spawnType = spawnType;
        }

        public EntitySpawnReason getSpawnType() {
            return spawnType;
        }
    }

    /** Passt die Stelle für den schon erzeugten Mob? */
    public static class PositionCheck extends MobSpawnEvent {
        private final EntitySpawnReason spawnType;

        public PositionCheck(Mob mob, EntitySpawnReason spawnType) {
            super(mob);
            this.spawnType = spawnType;
        }

        public EntitySpawnReason getSpawnType() {
            return spawnType;
        }
    }
}
