package de.calsator.neofab.neoforge.client.network.event;

public class RegisterClientPayloadHandlersEvent {
}
