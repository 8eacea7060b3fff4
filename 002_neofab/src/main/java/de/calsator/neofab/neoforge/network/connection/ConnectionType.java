package de.calsator.neofab.neoforge.network.connection;

/** Mit wem die Verbindung besteht: mit einer NeoForge-Gegenseite oder einer anderen. */
public enum ConnectionType {
    OTHER,
    NEOFORGE;
}
