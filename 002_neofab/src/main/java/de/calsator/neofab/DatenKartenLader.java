/*
 * Loads the data maps whenever server data loads, as NeoForge does: for every data map type the
 * mods registered it reads data/<type namespace>/data_maps/<registry path>/<type path>.json from
 * each pack in pack order ({"values": {"<entry id>": <value>, ...}}), decodes each value with the
 * type's codec and keys it by the registry entry's key. A later pack adds to and overrides what
 * earlier packs gave; "replace": true drops those first and "remove" lists entries to drop. A key
 * "#namespace:path" stands for every member of that tag. The maps go to DatenKarten, then
 * DataMapsUpdatedEvent goes out once for each registry that has data map types.
 */
package de.calsator.neofab;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapsUpdatedEvent;
import de.calsator.neofab.neoforge.registries.datamaps.RegisterDataMapTypesEvent;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Lädt beim Laden der Serverdaten die Datenkarten aller angemeldeten Kartentypen. */
public final class DatenKartenLader implements PreparableReloadListener {
    /** Unter diesem Schlüssel meldet NeoFab den Lader bei den Neulade-Lauschern an. */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neoforge", "data_maps");

    private static final Logger LOG = LoggerFactory.getLogger("NeoFab");

    @Override
    public CompletableFuture<Void> reload(SharedState state, Executor hintergrund, PreparationBarrier sperre,
                                          Executor spiel) {
        return CompletableFuture.supplyAsync(() -> laden(state.resourceManager()), hintergrund)
                .thenCompose(sperre::wait)
                .thenAcceptAsync(DatenKartenLader::anwenden, spiel);
    }

    /** Kartentyp → (Registerschlüssel → Wert), für jeden angemeldeten Typ, auch ohne Dateien. */
    static Map<DataMapType<?, ?>, Map<ResourceKey<?>, Object>> laden(ResourceManager manager) {
        var karten = new LinkedHashMap<DataMapType<?, ?>, Map<ResourceKey<?>, Object>>();
        for (var typ : RegisterDataMapTypesEvent.angemeldet()) {
            karten.put(typ, karte(manager, typ));
        }
        return karten;
    }

    private static <R, T> Map<ResourceKey<?>, Object> karte(ResourceManager manager, DataMapType<R, T> typ) {
        var register = typ.registryKey().identifier();
        var verzeichnis = "minecraft".equals(register.getNamespace()) ? register.getPath()
                : register.getNamespace() + "/" + register.getPath();
        var datei = Identifier.fromNamespaceAndPath(typ.id().getNamespace(),
                "data_maps/" + verzeichnis + "/" + typ.id().getPath() + ".json");
        var werte = new LinkedHashMap<ResourceKey<?>, Object>();
        for (var pack : (Iterable<net.minecraft.server.packs.PackResources>) manager.listPacks()::iterator) {
            var quelle = pack.getResource(PackType.SERVER_DATA, datei);
            if (quelle == null) continue;
            try (var leser = new InputStreamReader(quelle.get(), StandardCharsets.UTF_8)) {
                var json = JsonParser.parseReader(leser).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) werte.clear();
                if (json.has("values")) {
                    for (var eintrag : json.getAsJsonObject("values").entrySet()) {
                        var wert = typ.codec().parse(JsonOps.INSTANCE, eintrag.getValue());
                        wert.ifError(f -> LOG.error("Datenkarte {}: Wert für {} in {} unlesbar: {}",
                                typ.id(), eintrag.getKey(), pack.packId(), f.message()));
                        wert.ifSuccess(w -> schluessel(typ, eintrag.getKey()).forEach(k -> werte.put(k, w)));
                    }
                }
                if (json.has("remove")) {
                    for (JsonElement weg : json.getAsJsonArray("remove")) {
                        schluessel(typ, weg.getAsString()).forEach(werte::remove);
                    }
                }
            } catch (IOException | JsonParseException | IllegalStateException | IllegalArgumentException fehler) {
                LOG.error("Datenkarte {} in {} unlesbar", datei, pack.packId(), fehler);
            }
        }
        return werte;
    }

    /** Die Registerschlüssel, für die ein Eintrag steht: ein Eintrag selbst oder mit '#' die Glieder eines Tags. */
    @SuppressWarnings("unchecked")
    private static <R> List<ResourceKey<R>> schluessel(DataMapType<R, ?> typ, String text) {
        if (!text.startsWith("#")) {
            return List.of(ResourceKey.create(typ.registryKey(), Identifier.parse(text)));
        }
        var server = ServerLifecycleHooks.getCurrentServer();
        Registry<R> register = server == null ? null : server.registryAccess().lookup(typ.registryKey()).orElse(null);
        if (register == null) register = (Registry<R>) BuiltInRegistries.REGISTRY.getValue(typ.registryKey().identifier());
        if (register == null) return List.of();
        var glieder = new LinkedHashSet<ResourceKey<R>>();
        for (var halter : register.getTagOrEmpty(TagKey.create(typ.registryKey(), Identifier.parse(text.substring(1))))) {
            halter.unwrapKey().ifPresent(glieder::add);
        }
        return List.copyOf(glieder);
    }

    /** Übergibt die Karten an {@link DatenKarten} und meldet jedes betroffene Register als neu geladen. */
    static void anwenden(Map<DataMapType<?, ?>, Map<ResourceKey<?>, Object>> karten) {
        var register = new LinkedHashSet<ResourceKey<?>>();
        karten.forEach((typ, werte) -> {
            DatenKarten.setzen(typ, werte);
            register.add(typ.registryKey());
            LOG.debug("Datenkarte {}: {} Werte", typ.id(), werte.size());
        });
        var server = ServerLifecycleHooks.getCurrentServer();
        var zugriff = server != null ? server.registryAccess() : RegistryAccess.EMPTY;
        for (var schluessel : register) {
            Registry<?> reg = zugriff.lookup((ResourceKey<? extends Registry<?>>) schluessel).orElse(null);
            if (reg == null) reg = BuiltInRegistries.REGISTRY.getValue(schluessel.identifier());
            if (reg == null) continue;
            Bus.GLOBAL.post(new DataMapsUpdatedEvent(zugriff, reg, DataMapsUpdatedEvent.UpdateCause.SERVER_RELOAD));
        }
    }
}
