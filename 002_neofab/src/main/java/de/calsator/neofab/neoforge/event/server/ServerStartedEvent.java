package de.calsator.neofab.neoforge.event.server;

public class ServerStartedEvent {
}
