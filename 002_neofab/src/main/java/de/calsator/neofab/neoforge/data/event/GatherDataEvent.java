package de.calsator.neofab.neoforge.data.event;

public class GatherDataEvent {
}
