/*
 * Connects NeoForge-style model hooks to model loading. eigeneModelle scans every model JSON,
 * keeps those whose "loader" field names an entry in LADER, and lets that loader build the unbaked
 * model with a Gson-backed deserialization context. anpassen copies a finished baking result,
 * including Fabric's extra models, and posts ModifyBakingResult so listeners can change the copy.
 * merke stores the block and item atlas preparations for later reads, and the getters return null
 * until it has been called.
 */
package de.calsator.neofab;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.calsator.neofab.neoforge.client.event.ModelEvent;
import de.calsator.neofab.neoforge.client.model.UnbakedModelLoader;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.impl.client.model.loading.BakedModelsHooks;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.client.resources.model.cuboid.CuboidModel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.LoggerFactory;

/**
 * Brücke für NeoForges eigene Modell-Lader und für die Anpassung des Backergebnisses.
 */
public final class Modelle {
    /** Registrierte eigene Modell-Lader je Bezeichner. */
    public static final Map<Identifier, UnbakedModelLoader<?>> LADER = new ConcurrentHashMap<>();

    /** Die zuletzt gemerkten Atlas-Vorbereitungen für Blöcke und Items. */
    private static volatile SpriteLoader.Preparations BLOCK;
    /**
     * Each field is volatile on its own; between the two writes in merke a reader can see the new
     * block atlas with the old item atlas.
     */
    private static volatile SpriteLoader.Preparations ITEM;

    private Modelle() {
    }

    /** Merkt sich die Atlas-Vorbereitungen für Blöcke und Items. */
    public static void merke(SpriteLoader.Preparations block, SpriteLoader.Preparations item) {
        BLOCK = block;
        ITEM = item;
    }

    public static SpriteLoader.Preparations blockAtlas() {
        return BLOCK;
    }

    public static SpriteLoader.Preparations itemAtlas() {
        return ITEM;
    }

    /**
     * Kopiert das Backergebnis samt Fabrics Zusatzmodellen und lässt es über
     * {@link ModelEvent.ModifyBakingResult} anpassen; ohne Zuhörer bleibt es unverändert.
     */
    public static ModelBakery.BakingResult anpassen(ModelBakery.BakingResult kadaver) {
        // Without listeners the same instance is returned, uncopied.
        if (!Bus.GLOBAL.hat(ModelEvent.ModifyBakingResult.class)) return kadaver;
        // The three maps are copied so listeners can change them without touching the original
        // result; missingModels is shared.
        var satz = new ModelBakery.BakingResult(kadaver.missingModels(),
                new HashMap<>(kadaver.blockStateModels()), new HashMap<>(kadaver.itemStackModels()),
                new HashMap<>(kadaver.itemProperties()));
        // Fabrics Zusatzmodelle in die Kopie übernehmen.
        var spaten = ((BakedModelsHooks) (Object) kadaver).fabric_getExtraModels();
        // A null value means there are no extra models to carry over.
        if (spaten != null) {
            ((BakedModelsHooks) (Object) satz).fabric_setExtraModels(spaten);
        }
        // Listeners edit satz in place, and that changed copy is returned.
        Bus.GLOBAL.post(new ModelEvent.ModifyBakingResult(satz));
        return satz;
    }

    /**
     * Liest alle Modell-JSONs, die einen registrierten eigenen Lader angeben, und lässt
     * sie von diesem Lader einlesen.
     */
    public static Map<Identifier, UnbakedModel> eigeneModelle(ResourceManager ressourcen) {
        var ergebnis = new HashMap<Identifier, UnbakedModel>();
        // With no loaders registered, the resource scan is skipped entirely.
        if (LADER.isEmpty()) return ergebnis;
        var kontext = jsonKontext();
        for (var fundstelle : ressourcen.listResources("models", fundort ->
                fundort.getPath().endsWith(".json")).entrySet()) {
            var pfad = fundstelle.getKey().getPath();
            try (var stream = fundstelle.getValue().open()) {
                var bytes = stream.readAllBytes();
                // Schnelltest vor dem Parsen: ohne "loader" kommt kein eigener Lader in Frage.
                if (new String(bytes, StandardCharsets.UTF_8).indexOf("\"loader\"") < 0) continue;
                // A top-level value that is not an object makes getAsJsonObject throw; the catch
                // below logs it and moves on.
                var json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (!json.has("loader")) continue;
                // A loader name without a namespace is parsed with the default one; a name with no
                // registered loader is skipped silently.
                var werdung = LADER.get(Identifier.parse(json.get("loader").getAsString()));
                if (werdung == null) continue;
                // Example: "models/block/pipe.json" in namespace "demo" gives demo:block/pipe,
                // because the prefix and the extension are cut off.
                var modellId = Identifier.fromNamespaceAndPath(
                        fundstelle.getKey().getNamespace(),
                        pfad.substring("models/".length(), pfad.length() - ".json".length()));
                ergebnis.put(modellId, werdung.read(json, kontext));
            } catch (Exception ausfall) {
                LoggerFactory.getLogger("B7NeoFab").error(
                        "Modell {} mit eigenem Lader nicht lesbar", fundstelle.getKey(), ausfall);
            }
        }
        LoggerFactory.getLogger("B7NeoFab").info(
                "Eigene Modell-Lader: {} Lader, {} Modelle", LADER.size(), ergebnis.size());
        return ergebnis;
    }

    /**
     * Der Deserialisierungskontext für die Lader-Aufrufe – mit dem Gson aus
     * {@code CuboidModel.GSON}, ersatzweise mit einem neuen Gson.
     */
    private static JsonDeserializationContext jsonKontext() {
        Gson gson;
        try {
            // Reads the private static GSON field so loaders get the same adapters as cuboid model
            // parsing; if the field is missing or inaccessible, a plain Gson with default adapters
            // is used.
            var feld = CuboidModel.class.getDeclaredField("GSON");
            feld.setAccessible(true);
            gson = (Gson) feld.get(null);
        } catch (ReflectiveOperationException neubau) {
            gson = new Gson();
        }
        // gson is assigned in two branches and is therefore not effectively final, so this copy is
        // needed for capture by the anonymous class.
        var schnapsflasche = gson;
        return new JsonDeserializationContext() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialize(JsonElement элемент, Type typ) {
                // The cast is unchecked: the result of fromJson is returned as whatever T the
                // caller asked for.
                return (T) schnapsflasche.fromJson(элемент, typ);
            }
        };
    }
}
