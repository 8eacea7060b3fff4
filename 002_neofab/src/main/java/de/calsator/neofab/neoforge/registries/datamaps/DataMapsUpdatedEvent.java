package de.calsator.neofab.neoforge.registries.datamaps;

public class DataMapsUpdatedEvent {
}
