/*
 * The data maps that the server loaded, per data map type: registry key of an entry to its value.
 * The server side fills them when data packs load; a client of a remote server gets them in one
 * packet and drops them when it disconnects. A client of its own integrated server shares the
 * server's maps and ignores the packet.
 */
package de.calsator.neofab;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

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
