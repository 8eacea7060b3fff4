package de.calsator.neofab.neoforge.attachment;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Liest und schreibt den Wert eines Anhangs beim Laden und Speichern seines Halters. */
public interface IAttachmentSerializer<T> {
    T read(IAttachmentHolder holder, ValueInput input);

    /** Schreibt den Wert; false, wenn nichts geschrieben wurde (dann wird er nicht gespeichert). */
    boolean write(T attachment, ValueOutput output);
}
