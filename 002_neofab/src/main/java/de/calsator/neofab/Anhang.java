/*
 * Attached data on entities, block entities, chunks and levels, kept in Fabric's attachment
 * table of the target. halter gives NeoForge's holder view of any attachment target. Besides the
 * mods' own attachment types NeoFab keeps three of its own here: the persistent data tag, the
 * spawn reason and a forced pose. The value of a type built with sync goes, written with the
 * type's stream codec, to the players its filter admits when it is set or syncData is called on
 * an entity and, for a player's own types, when the player joins, respawns or changes level; the
 * client sets it on its own player or on the entity with that id in its level.
 */
package de.calsator.neofab;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Pose;

/** Angehängte Daten über Fabrics Anhangstabelle. */
public final class Anhang {
    private Anhang() {
    }

    /** NeoForges {@code getPersistentData}: ein Tag, der mit der Entität bleibt; NeoFab meldet ihn beim Start bei
     *  Fabric als dauerhaft an, so dass er mit ihrem Datensatz gespeichert wird. */
    static final de.calsator.neofab.neoforge.attachment.AttachmentType<CompoundTag> PERSISTENT =
            de.calsator.neofab.neoforge.attachment.AttachmentType.builder(() -> new CompoundTag()).serialize(CompoundTag.CODEC).build();
    /** Der Grund, aus dem eine Entität erschien. */
    public static final AttachmentType<EntitySpawnReason> SPAWN_GRUND = () -> null;
    /** Eine erzwungene Haltung, die die eigene übersteuert. */
    static final AttachmentType<Pose> POSE = () -> null;

    /** Der Wert einer gesendeten Art an einen Klienten: für die Entität mit der Kennung oder den
     *  empfangenden Spieler selbst, mit dem Sende-Codec der Art geschrieben. */
    public record Paket(int entitaet, boolean eigener, Identifier art, byte[] daten) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Paket> TYP =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(NeoFab.ID, "anhang"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Paket> CODEC = StreamCodec.of(
                (puffer, paket) -> {
                    puffer.writeVarInt(paket.entitaet()).writeBoolean(paket.eigener());
                    puffer.writeIdentifier(paket.art()).writeByteArray(paket.daten());
                },
                puffer -> new Paket(puffer.readVarInt(), puffer.readBoolean(), puffer.readIdentifier(), puffer.readByteArray()));

        @Override
        public CustomPacketPayload.Type<Paket> type() {
            return TYP;
        }
    }

    /** NeoForges syncData an einer Entität: der Wert geht an jeden Spieler ihrer Welt, den der
     *  Filter der Art zulässt. Arten ohne Senden und fehlende Werte bleiben, wo sie sind. */
    public static void senden(Entity halter, AttachmentType<?> typ) {
        if (typ instanceof de.calsator.neofab.neoforge.attachment.AttachmentType<?> art && art.synced()
                && halter.level() instanceof ServerLevel welt && halter.getAttached(art) != null) {
            for (var spieler : welt.players()) {
                if (art.syncFilter().test(halter, spieler)) senden(halter, art, spieler);
            }
        }
    }

    /** Setzt den Wert; an einer Entität auf dem Server geht der Wert eines synchronisierten Typs
     *  gleich an die Klienten, die er zulässt (ein Setzen ist hier auch das Senden, dessen Fehler die
     *  Mods nach dem Setzen erwarten). */
    public static <T> T setzen(AttachmentTarget ziel, AttachmentType<T> typ, T wert) {
        T alt = ziel.setAttached(typ, wert);
        if (ziel instanceof Entity halter) senden(halter, typ);
        return alt;
    }

    /** Beim Beitreten, Wiederkommen und Weltwechsel: alle gesendeten Arten des Spielers an ihn selbst. */
    public static void alleSenden(ServerPlayer spieler) {
        for (var typ : List.copyOf(spieler.attachmentTable().keySet())) {
            if (typ instanceof de.calsator.neofab.neoforge.attachment.AttachmentType<?> art && art.synced()
                    && art.syncFilter().test(spieler, spieler)) senden(spieler, art, spieler);
        }
    }

    @SuppressWarnings("unchecked")
    private static void senden(Entity halter, de.calsator.neofab.neoforge.attachment.AttachmentType<?> art, ServerPlayer an) {
        var puffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), an.registryAccess());
        ((StreamCodec<? super RegistryFriendlyByteBuf, Object>) art.syncCodec()).encode(puffer, halter.getAttached(art));
        Netz.anSpieler(an, new Paket(halter.getId(), halter == an, art.id(), ByteBufUtil.getBytes(puffer)));
    }

    /** Auf dem Klienten: setzt den Wert am eigenen Spieler oder an der Entität mit der Kennung. */
    @SuppressWarnings("unchecked")
    public static void empfangen(Paket paket, IPayloadContext kontext) {
        var spieler = kontext.player();
        var art = (de.calsator.neofab.neoforge.attachment.AttachmentType<Object>) de.calsator.neofab.neoforge.attachment.AttachmentType.byId(paket.art());
        var ziel = paket.eigener() ? spieler : spieler.level().getEntity(paket.entitaet());
        if (art == null || ziel == null) return;
        var puffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(paket.daten()), spieler.registryAccess());
        ziel.setAttached(art, ((StreamCodec<? super RegistryFriendlyByteBuf, Object>) art.syncCodec()).decode(puffer));
    }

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
            return setzen(ziel, typ(typ), wert);
        }

        /** Schickt den Wert eines synchronisierten Typs an die Klienten, die er zulässt. */
        public void syncData(Supplier<? extends AttachmentType<Object>> typ) {
            if (ziel instanceof Entity halter) senden(halter, typ.get());
        }
    }
}
