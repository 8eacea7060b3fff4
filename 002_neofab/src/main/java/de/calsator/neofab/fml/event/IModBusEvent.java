package de.calsator.neofab.fml.event;

public interface IModBusEvent {
}
