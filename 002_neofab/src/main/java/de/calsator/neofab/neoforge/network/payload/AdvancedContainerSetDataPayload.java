package de.calsator.neofab.neoforge.network.payload;

public class AdvancedContainerSetDataPayload {
}
