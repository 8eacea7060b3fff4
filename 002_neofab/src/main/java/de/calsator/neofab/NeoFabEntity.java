package de.calsator.neofab;

/** NeoForges Lebenszyklus-Haken einer Entität; NeoFab ruft sie, wenn sie eine Welt betritt oder verlässt. */
public interface NeoFabEntity {
    default void onAddedToLevel() {
    }

    default void onRemovedFromLevel() {
    }
}
