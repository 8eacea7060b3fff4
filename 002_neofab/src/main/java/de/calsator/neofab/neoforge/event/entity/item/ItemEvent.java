/*
 * Base for item-entity events; it keeps the ItemEntity alongside the base entity so getEntity can
 * return the narrower type.
 */
package de.calsator.neofab.neoforge.event.entity.item;

import de.calsator.neofab.neoforge.event.entity.EntityEvent;

import net.minecraft.world.entity.item.ItemEntity;

/** Grundlage der Ereignisse an einer Gegenstands-Entität. */
public abstract class ItemEvent extends EntityEvent {
    private final ItemEntity itemEntity;

    protected ItemEvent(ItemEntity itemEntity) {
        super(itemEntity);
        this.itemEntity = itemEntity;
    }

    @Override
    public ItemEntity getEntity() {
        return itemEntity;
    }
}
