package de.calsator.neofab.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
