/*
 * The data maps that the server loaded, per data map type: registry key of an entry to its value.
 * The server side fills them when data packs load; a client of a remote server gets them in one
 * packet and drops them when it disconnects. A client of its own integrated server shares the
 * server's maps and ignores the packet.
 */
package de.calsator.neofab;

import com.mojang.serialization.Codec;

import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import de.calsator.neofab.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/** Datenkarten: je Kartentyp die Werte der Registereinträge. */
public final class DatenKarten {
    private DatenKarten() {
    }

    /** Kartentyp → (Registerschlüssel → Wert). */
    private static final Map<Object, Map<Object, Object>> KARTEN = new ConcurrentHashMap<>();

    /** Die Karten des Servers an einen Klienten. */
    public record Paket(Map<Object, Map<Object, Object>> karten) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Paket> TYP =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(NeoFab.ID, "datenkarten"));
        /** Wie bei NeoForge nur die synchronisierten Kartentypen, jeder Wert mit dem Netz-Codec seines Typs. */
        @SuppressWarnings("unchecked")
        public static final StreamCodec<RegistryFriendlyByteBuf, Paket> CODEC = StreamCodec.of((puffer, paket) -> {
            var gesendet = paket.karten().entrySet().stream()
                    .filter(e -> e.getKey() instanceof DataMapType<?, ?> typ && typ.networkCodec() != null).toList();
            puffer.writeVarInt(gesendet.size());
            for (var karte : gesendet) {
                var typ = (DataMapType<?, ?>) karte.getKey();
                puffer.writeIdentifier(typ.registryKey().identifier());
                puffer.writeIdentifier(typ.id());
                puffer.writeVarInt(karte.getValue().size());
                karte.getValue().forEach((schluessel, wert) -> {
                    puffer.writeIdentifier(((ResourceKey<?>) schluessel).identifier());
                    ByteBufCodecs.TAG.encode(puffer, ((Codec<Object>) typ.networkCodec())
                            .encodeStart(RegistryOps.create(NbtOps.INSTANCE, puffer.registryAccess()), wert).getOrThrow());
                });
            }
        }, puffer -> {
            var karten = new HashMap<Object, Map<Object, Object>>();
            for (int i = puffer.readVarInt(); i > 0; i--) {
                var register = puffer.readIdentifier();
                var id = puffer.readIdentifier();
                var typ = RegisterDataMapTypesEvent.angemeldet().stream()
                        .filter(t -> t.registryKey().identifier().equals(register) && t.id().equals(id)).findFirst()
                        .orElseThrow(() -> new IllegalStateException("Datenkarte unbekannt: " + register + " " + id));
                var werte = new HashMap<Object, Object>();
                for (int j = puffer.readVarInt(); j > 0; j--) {
                    werte.put(ResourceKey.create(typ.registryKey(), puffer.readIdentifier()), typ.networkCodec()
                            .parse(RegistryOps.create(NbtOps.INSTANCE, puffer.registryAccess()), ByteBufCodecs.TAG.decode(puffer)).getOrThrow());
                }
                karten.put(typ, Map.copyOf(werte));
            }
            return new Paket(karten);
        });

        @Override
        public CustomPacketPayload.Type<Paket> type() {
            return TYP;
        }
    }

    /** Setzt die Werte eines Kartentyps (nach dem Laden der Datenpakete). */
    public static void setzen(Object typ, Map<?, ?> werte) {
        KARTEN.put(typ, Map.copyOf(werte));
    }

    /** Der Wert des Eintrags, für den der Halter steht; ohne Wert {@code null}. */
    public static Object wert(Object halter, Object typ) {
        var karte = KARTEN.get(typ);
        if (karte == null || !(halter instanceof Holder<?> h)) return null;
        return h.unwrapKey().map(karte::get).orElse(null);
    }

    /** Die ganze Karte eines Typs; ohne geladene Karte leer. */
    @SuppressWarnings("rawtypes")
    public static Map karte(Object register, Object typ) {
        return KARTEN.getOrDefault(typ, Map.of());
    }

    /** Das Paket für einen Klienten. */
    public static Paket paket() {
        return new Paket(Map.copyOf(KARTEN));
    }

    /** Übernimmt die Karten eines entfernten Servers; der eigene integrierte Server teilt sie schon. */
    public static void empfangen(Paket paket, RegistryAccess register, boolean lokal) {
        if (lokal) return;
        KARTEN.clear();
        KARTEN.putAll(paket.karten());
    }

    /** Verwirft beim Trennen die empfangenen Karten. */
    public static void abmelden() {
        KARTEN.clear();
    }
}
