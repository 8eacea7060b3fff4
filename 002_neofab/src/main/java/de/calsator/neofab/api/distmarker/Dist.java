package de.calsator.neofab.api.distmarker;

/** Die physische Seite, auf der das Programm läuft: Klient (mit integriertem Server) oder dedizierter Server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
