/*
 * Event for an entity being added to a level, carrying the target level and whether the entity
 * came from saved data.
 */
package de.calsator.neofab.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** Eine Entität kommt in eine Welt; abgebrochen wird sie nicht hinzugefügt. */
public class EntityJoinLevelEvent extends EntityEvent implements ICancellableEvent {
    private final Level level;
    private final boolean loadedFromDisk;

    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
        super(entity);
        this.level = level;
        this.loadedFromDisk = loadedFromDisk;
    }

    public EntityJoinLevelEvent(Entity entity, Level level) {
        // Entities passed through this constructor count as new, not loaded from disk.
        this(entity, level, false);
    }

    public Level getLevel() {
        return level;
    }

    public boolean loadedFromDisk() {
        return loadedFromDisk;
    }
}
