package de.calsator.neofab;

/** NeoForges Lade-Haken einer Blockentität; NeoFab ruft sie, wenn ihr Chunk lädt oder entlädt. */
public interface NeoFabBlockEntity {
    default void onLoad() {
    }

    default void onChunkUnloaded() {
    }
}
