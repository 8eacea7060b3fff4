/*
 * Base for entity events: holds the affected entity, set once at construction, and returns it from
 * getEntity.
 */
package de.calsator.neofab.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Grundlage aller Ereignisse, die eine Entität betreffen. */
public abstract class EntityEvent extends Event {
    private final Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
