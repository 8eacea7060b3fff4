package de.calsator.neofab;

import net.minecraft.core.HolderLookup;

/** Etwas, das eine eigene Sicht auf die Register hat (etwa ein Register mit seinem Lookup). */
public interface RegisterHalter {
    /** Die eigene Registersicht, oder {@code null} für den allgemeinen Zugang. */
    HolderLookup.Provider neofab$registerSicht();
}
