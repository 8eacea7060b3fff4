package de.calsator.neofab.neoforge.event.tick;

public class PlayerTickEvent {
}
