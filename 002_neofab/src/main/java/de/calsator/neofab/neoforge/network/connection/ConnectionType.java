package de.calsator.neofab.neoforge.network.connection;

public class ConnectionType {
}
