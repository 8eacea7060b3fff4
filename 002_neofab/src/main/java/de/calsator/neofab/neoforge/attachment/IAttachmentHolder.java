package de.calsator.neofab.neoforge.attachment;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;

/** Etwas, das Anhänge hält: Entitäten, Blockentitäten, Chunks und Welten. Die Werte liegen in der
 *  Anhangstabelle des Fabric-Ziels; fehlt ein Wert, legt {@link #getData} den Anfangswert an. */
public interface IAttachmentHolder {
    /** Das Fabric-Ziel, dessen Tabelle die Werte hält; Entitäten, Blockentitäten und Welten sind
     *  es selbst. */
    default AttachmentTarget anhangZiel() {
        return (AttachmentTarget) this;
    }

    default boolean hasData(AttachmentType<?> type) {
        return anhangZiel().hasAttached(type);
    }

    default <T> boolean hasData(Supplier<AttachmentType<T>> type) {
        return hasData(type.get());
    }

    /** Der Wert; fehlt er, wird der Anfangswert der Art angelegt und gehalten. */
    default <T> T getData(AttachmentType<T> type) {
        T wert = anhangZiel().getAttached(type);
        if (wert == null) {
            wert = type.anfangswert(this);
            anhangZiel().setAttached(type, wert);
        }
        return wert;
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    /** Der Wert, ohne einen anzulegen; null, wenn keiner da ist. */
    default <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return anhangZiel().getAttached(type);
    }

    default <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return getExistingDataOrNull(type.get());
    }

    default <T> Optional<T> getExistingData(AttachmentType<T> type) {
        return Optional.ofNullable(getExistingDataOrNull(type));
    }

    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) {
        return getExistingData(type.get());
    }

    /** Setzt den Wert und liefert den vorigen (oder null). */
    default <T> T setData(AttachmentType<T> type, T data) {
        if (data == null) {
            throw new NullPointerException("Anhang ohne Wert: " + type);
        }
        return de.calsator.neofab.Anhang.setzen(anhangZiel(), type, data);
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    /** Entfernt den Wert und liefert ihn (oder null). */
    default <T> T removeData(AttachmentType<T> type) {
        return anhangZiel().removeAttached(type);
    }

    default <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }

    /** Schickt den Wert einer gesendeten Art an die Spieler, die ihn sehen und die sie zulässt; nur
     *  Entitäten senden, denn das Paket trägt eine Entität als Ziel. */
    default void syncData(AttachmentType<?> type) {
        if (anhangZiel() instanceof net.minecraft.world.entity.Entity halter) {
            de.calsator.neofab.Anhang.senden(halter, type);
        }
    }

    default void syncData(Supplier<? extends AttachmentType<?>> type) {
        syncData(type.get());
    }

    /** Der Halter zu einem Objekt: es selbst, wenn es einer ist, sonst eine Sicht auf seine
     *  Fabric-Anhangstabelle. */
    static IAttachmentHolder von(Object obj) {
        if (obj instanceof IAttachmentHolder halter) {
            return halter;
        }
        var ziel = (AttachmentTarget) obj;
        return new IAttachmentHolder() {
            @Override
            public AttachmentTarget anhangZiel() {
                return ziel;
            }
        };
    }

    /** Eine Anhangstabelle für Halter, die kein Fabric-Ziel sind. */
    static AttachmentTarget tabelle(Map<net.fabricmc.fabric.api.attachment.v1.AttachmentType<?>, Object> werte) {
        return () -> werte;
    }
}
