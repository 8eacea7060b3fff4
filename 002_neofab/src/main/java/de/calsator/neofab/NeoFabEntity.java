package de.calsator.neofab;

import net.minecraft.nbt.CompoundTag;

/** NeoForges Lebenszyklus-Haken einer Entität; NeoFab ruft sie, wenn sie eine Welt betritt oder verlässt.
 *  Dazu NeoForges {@code getPersistentData}, das NeoFabs Mixin der Entität gibt. */
public interface NeoFabEntity {
    default void onAddedToLevel() {
    }

    default void onRemovedFromLevel() {
    }

    /** Der Tag, der mit der Entität bleibt und mit ihrem Datensatz gespeichert wird. */
    CompoundTag getPersistentData();
}
