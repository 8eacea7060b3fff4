package de.calsator.neofab.neoforge.network.registration;

/** Auf welchem Faden ein Paket-Handler läuft. */
public enum HandlerThread {
    /** Auf dem Spielfaden. */
    MAIN,
    /** Auf dem Netzwerkfaden, sobald das Paket ankommt. */
    NETWORK
}
