package de.calsator.neofab.neoforge.event.level.block;

public class BreakBlockEvent {
}
