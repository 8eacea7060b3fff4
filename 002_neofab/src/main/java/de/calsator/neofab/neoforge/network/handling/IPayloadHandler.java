package de.calsator.neofab.neoforge.network.handling;

public class IPayloadHandler<T> {
}
