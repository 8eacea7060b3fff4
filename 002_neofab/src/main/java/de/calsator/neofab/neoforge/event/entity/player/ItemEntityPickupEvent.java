package de.calsator.neofab.neoforge.event.entity.player;

public class ItemEntityPickupEvent {
}
