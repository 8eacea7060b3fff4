/*
 * Entry points that the mods call in place of NeoForge members that have no counterpart on
 * Fabric, or whose generic form cannot be resolved there: listeners are added with their event
 * class given, creative tabs are built through Fabric's builder, key mappings are read through
 * Fabric's helper, registry aliases are kept per registry, and the per-frame render data is
 * cleared before each level extraction.
 */
package de.calsator.neofab;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;

/** Brücke für NeoForge-Aufrufe, die unter Fabric eine andere Form brauchen. */
public final class Bruecke {
    private Bruecke() {
    }

    // --- Lauscher mit ausdrücklicher Ereignisklasse ---

    public static <T extends Event> void addListener(IEventBus bus, Consumer<T> lauscher, Class<T> art) {
        bus.addListener(art, lauscher);
    }

    public static <T extends Event> void addListener(IEventBus bus, EventPriority prioritaet, Consumer<T> lauscher,
                                                     Class<T> art) {
        bus.addListener(prioritaet, art, lauscher);
    }

    public static <T extends Event> void addListener(IEventBus bus, EventPriority prioritaet, boolean auchAbgebrochen,
                                                     Consumer<T> lauscher, Class<T> art) {
        bus.addListener(prioritaet, auchAbgebrochen, art, lauscher);
    }

    // --- Register-Aliase ---

    /** Aliase je Register: alte Kennung → neue Kennung. */
    private static final Map<Object, Map<Identifier, Identifier>> ALIASE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Führt {@code alt} im Register künftig als {@code neu}. */
    public static void aliasSetzen(Object register, Identifier alt, Identifier neu) {
        ALIASE.computeIfAbsent(register, r -> new ConcurrentHashMap<>()).put(alt, neu);
    }

    /** Die Kennung, für die {@code schluessel} im Register steht, oder {@code null} ohne Alias. */
    public static Identifier alias(Object register, Identifier schluessel) {
        var aliase = ALIASE.get(register);
        if (aliase == null) return null;
        // Aliase dürfen aufeinander zeigen; eine Schleife endet beim ersten Wiedersehen.
        Identifier ziel = aliase.get(schluessel);
        var gesehen = new java.util.HashSet<Identifier>();
        while (ziel != null && gesehen.add(ziel) && aliase.containsKey(ziel)) {
            ziel = aliase.get(ziel);
        }
        return ziel;
    }

    // --- Kreativ-Reiter ---

    /** Ein Reiter-Baukasten ohne feste Zeile und Spalte, wie NeoForges {@code CreativeModeTab.builder()}. */
    public static CreativeModeTab.Builder creativeTabBuilder() {
        return FabricItemGroup.builder();
    }

    // --- Tastenbelegungen ---

    /** Die Taste, auf die die Belegung gerade gelegt ist. */
    public static InputConstants.Key keyMappingKey(KeyMapping belegung) {
        return KeyMappingHelper.getBoundKeyOf(belegung);
    }

    /**
     * Ob Konfliktkontext und Zusatztaste der Belegung gerade gelten. Beides führt der Klient-Teil
     * ({@code TastenZusatz}); ohne ihn gilt jede Belegung.
     */
    public static boolean keyMappingAktiv(KeyMapping belegung) {
        var zusatz = Ref.klasse("de.calsator.neofab.TastenZusatz");
        return zusatz == null
                || Boolean.TRUE.equals(Ref.aufruf(zusatz, "aktiv", new Class<?>[]{KeyMapping.class}, belegung));
    }

    // --- Renderdaten ---

    /** Leert die Renderdaten aller Zustände, damit jedes Bild mit leeren Daten beginnt. */
    public static void renderDatenLeeren() {
        Map<?, ?> daten = Ref.feld(Klient.class, "RD");
        if (daten != null) daten.clear();
    }
}
