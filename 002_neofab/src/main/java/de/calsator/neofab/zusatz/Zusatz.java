/*
 * Static access to attached data for code that holds the target only as an object: the same
 * reads and writes as NeoForge's IAttachmentHolder, on Fabric's attachment table of the target.
 */
package de.calsator.neofab.zusatz;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;

/** Angehängte Daten eines Ziels lesen und schreiben. */
public final class Zusatz {
    private Zusatz() {
    }

    /** Der Wert; fehlt er, legt der Typ ihn an. */
    public static <T> T getData(Object ziel, AttachmentType<T> typ) {
        return ((AttachmentTarget) ziel).getAttachedOrCreate(typ);
    }

    public static <T> T getExistingDataOrNull(Object ziel, AttachmentType<T> typ) {
        return ((AttachmentTarget) ziel).getAttached(typ);
    }

    public static boolean hasData(Object ziel, AttachmentType<?> typ) {
        return ((AttachmentTarget) ziel).hasAttached(typ);
    }

    /** Setzt den Wert und gibt den vorigen zurück. */
    public static <T> T setData(Object ziel, AttachmentType<T> typ, T wert) {
        return de.calsator.neofab.Anhang.setzen((AttachmentTarget) ziel, typ, wert);
    }

    public static <T> T removeData(Object ziel, AttachmentType<T> typ) {
        return ((AttachmentTarget) ziel).removeAttached(typ);
    }
}
