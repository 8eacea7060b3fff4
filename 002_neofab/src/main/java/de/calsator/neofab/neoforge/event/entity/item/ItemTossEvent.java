package de.calsator.neofab.neoforge.event.entity.item;

public class ItemTossEvent {
}
