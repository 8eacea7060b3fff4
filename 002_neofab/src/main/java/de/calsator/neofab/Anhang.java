/*
 * Attached data on entities, block entities, chunks and levels, kept in Fabric's attachment
 * table of the target. halter gives NeoForge's holder view of any attachment target. Besides the
 * mods' own attachment types NeoFab keeps three of its own here: the persistent data tag, the
 * spawn reason and a forced pose.
 */
package de.calsator.neofab;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Pose;

/** Angehängte Daten über Fabrics Anhangstabelle. */
public final class Anhang {
    private Anhang() {
    }

    /** NeoForges {@code getPersistentData}: ein Tag, der mit der Entität bleibt. */
    static final AttachmentType<CompoundTag> PERSISTENT = () -> CompoundTag::new;
    /** Der Grund, aus dem eine Entität erschien. */
    public static final AttachmentType<EntitySpawnReason> SPAWN_GRUND = () -> null;
    /** Eine erzwungene Haltung, die die eigene übersteuert. */
    static final AttachmentType<Pose> POSE = () -> null;

    /** Die Halter-Sicht auf ein Anhangsziel. */
    public static Halter halter(Object ziel) {
        return new Halter((AttachmentTarget) ziel);
    }

    public static CompoundTag persistent(Object ziel) {
        return ((AttachmentTarget) ziel).getAttachedOrCreate(PERSISTENT);
    }

    public static EntitySpawnReason spawnGrund(Object ziel) {
        return ((AttachmentTarget) ziel).getAttached(SPAWN_GRUND);
    }

    public static void setSpawnGrund(Object ziel, EntitySpawnReason grund) {
        ((AttachmentTarget) ziel).setAttached(SPAWN_GRUND, grund);
    }

    public static Pose erzwungenePose(Object ziel) {
        return ((AttachmentTarget) ziel).getAttached(POSE);
    }

    public static void setErzwungenePose(Object ziel, Pose pose) {
        ((AttachmentTarget) ziel).setAttached(POSE, pose);
    }

    /** NeoForges Anhangshalter über einem Fabric-Anhangsziel; die Typen kommen als Lieferanten. */
    public record Halter(AttachmentTarget ziel) {
        @SuppressWarnings("unchecked")
        private static AttachmentType<Object> typ(Supplier<?> typ) {
            return (AttachmentType<Object>) typ.get();
        }

        /** Der Wert; fehlt er, legt der Typ ihn an und hängt ihn an. */
        public Object getData(Supplier<?> typ) {
            return ziel.getAttachedOrCreate(typ(typ));
        }

        public Object getExistingDataOrNull(Supplier<?> typ) {
            return ziel.getAttached(typ(typ));
        }

        public boolean hasData(Supplier<?> typ) {
            return ziel.hasAttached(typ(typ));
        }

        public Object removeData(Supplier<?> typ) {
            return ziel.removeAttached(typ(typ));
        }

        /** Setzt den Wert und gibt den vorigen zurück. */
        public Object setData(Supplier<?> typ, Object wert) {
            return ziel.setAttached(typ(typ), wert);
        }

        /** Schreibt den Wert neu, damit ein synchronisierter Typ ihn an die Klienten schickt. */
        public void syncData(Supplier<? extends AttachmentType<Object>> typ) {
            var art = typ.get();
            var wert = ziel.getAttached(art);
            if (wert != null) ziel.setAttached(art, wert);
        }
    }
}
