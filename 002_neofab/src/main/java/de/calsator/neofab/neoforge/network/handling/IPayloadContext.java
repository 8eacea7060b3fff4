package de.calsator.neofab.neoforge.network.handling;

public class IPayloadContext {
}
