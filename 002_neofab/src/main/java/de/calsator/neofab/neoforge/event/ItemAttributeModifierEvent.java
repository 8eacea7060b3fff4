package de.calsator.neofab.neoforge.event;

public class ItemAttributeModifierEvent {
}
