package de.calsator.neofab.neoforge.event.level;

public class ChunkEvent {
}
