package de.calsator.neofab.fml;

/** Die logische Seite: der Server (auch der integrierte) oder der Klient. */
public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isServer() {
        return this == SERVER;
    }

    public boolean isClient() {
        return this == CLIENT;
    }
}
