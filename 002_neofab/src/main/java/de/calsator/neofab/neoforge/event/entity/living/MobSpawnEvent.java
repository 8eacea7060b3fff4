package de.calsator.neofab.neoforge.event.entity.living;

import de.calsator.neofab.neoforge.event.entity.EntityEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;

/** Ereignisse rund um das Erscheinen von Mobs. */
public abstract class MobSpawnEvent extends EntityEvent {
    private final ServerLevel level;

    protected MobSpawnEvent(Mob mob, ServerLevel level) {
        super(mob);
        this.level = level;
    }

    @Override
    public Mob getEntity() {
        return (Mob) super.getEntity();
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** Darf ein Mob dieser Art an dieser Stelle erscheinen? */
    public static class SpawnPlacementCheck extends Event {
        private final EntityType<?> entityType;
        private final ServerLevel level;
        private final EntitySpawnReason spawnType;
        private final BlockPos pos;
        private final boolean defaultResult;
        private Boolean result;

        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevel level, EntitySpawnReason spawnType,
                                   BlockPos pos, boolean defaultResult) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
            this.defaultResult = defaultResult;
        }

        public EntityType<?> getEntityType() {
            return entityType;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public EntitySpawnReason getSpawnType() {
            return spawnType;
        }

        public BlockPos getPos() {
            return pos;
        }

        public boolean getDefaultResult() {
            return defaultResult;
        }

        public void setResult(Boolean result) {
            this.result = result;
        }

        /** Das Ergebnis: das von Zuhörern gesetzte, sonst das vorgegebene. */
        public boolean getPlacementCheckResult() {
            return result != null ? result : defaultResult;
        }
    }

    /** Passt die Stelle für den schon erzeugten Mob? */
    public static class PositionCheck extends MobSpawnEvent {
        private final EntitySpawnReason spawnType;
        private Boolean result;

        public PositionCheck(Mob mob, ServerLevel level, EntitySpawnReason spawnType) {
            super(mob, level);
            this.spawnType = spawnType;
        }

        public EntitySpawnReason getSpawnType() {
            return spawnType;
        }

        public void setResult(Boolean result) {
            this.result = result;
        }

        public Boolean getResult() {
            return result;
        }
    }
}
