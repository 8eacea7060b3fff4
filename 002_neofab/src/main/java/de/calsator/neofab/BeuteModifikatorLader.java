/*
 * Loads the global loot modifiers whenever server data loads, as NeoForge does: the list
 * data/neoforge/loot_modifiers/global_loot_modifiers.json ({"replace": false, "entries": [...]})
 * is merged over the packs in pack order ("replace": true drops what earlier packs listed), then
 * each listed data/<ns>/loot_modifiers/<path>.json is decoded with the serializer its "type" names
 * in GLOBAL_LOOT_MODIFIER_SERIALIZERS. NeoFab's loot hook applies them to every roll in that order.
 */
package de.calsator.neofab;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import de.calsator.neofab.neoforge.common.loot.IGlobalLootModifier;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Lädt beim Laden der Serverdaten die globalen Beute-Modifikatoren und wendet sie auf gewürfelte Beute an. */
public final class BeuteModifikatorLader implements PreparableReloadListener {
    /** Unter diesem Schlüssel meldet NeoFab den Lader bei den Neulade-Lauschern an. */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neoforge", "loot_modifiers");

    private static final Identifier LISTE = Identifier.fromNamespaceAndPath("neoforge", "loot_modifiers/global_loot_modifiers.json");
    private static final Logger LOG = LoggerFactory.getLogger("NeoFab");

    /** Die zuletzt geladenen Modifikatoren, in der Reihenfolge der Liste. */
    private static volatile List<IGlobalLootModifier> geladen = List.of();

    @Override
    public CompletableFuture<Void> reload(SharedState state, Executor hintergrund, PreparationBarrier sperre,
                                          Executor spiel) {
        return CompletableFuture.supplyAsync(() -> laden(state.resourceManager()), hintergrund)
                .thenCompose(sperre::wait)
                .thenAcceptAsync(modifikatoren -> {
                    geladen = modifikatoren;
                    LOG.debug("Beute-Modifikatoren: {}", modifikatoren.size());
                }, spiel);
    }

    /** Die Modifikatoren, die die Liste über alle Pakete nennt, gelesen und in ihrer Reihenfolge. */
    static List<IGlobalLootModifier> laden(ResourceManager manager) {
        var eintraege = new LinkedHashSet<Identifier>();
        for (var pack : (Iterable<net.minecraft.server.packs.PackResources>) manager.listPacks()::iterator) {
            var quelle = pack.getResource(PackType.SERVER_DATA, LISTE);
            if (quelle == null) continue;
            try (var leser = new InputStreamReader(quelle.get(), StandardCharsets.UTF_8)) {
                var json = JsonParser.parseReader(leser).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) eintraege.clear();
                if (json.has("entries")) {
                    for (JsonElement eintrag : json.getAsJsonArray("entries")) {
                        eintraege.add(Identifier.parse(eintrag.getAsString()));
                    }
                }
            } catch (IOException | JsonParseException | IllegalStateException | IllegalArgumentException fehler) {
                LOG.error("Liste der Beute-Modifikatoren in {} unlesbar", pack.packId(), fehler);
            }
        }
        var modifikatoren = new ArrayList<IGlobalLootModifier>();
        for (var eintrag : eintraege) {
            var datei = Identifier.fromNamespaceAndPath(eintrag.getNamespace(), "loot_modifiers/" + eintrag.getPath() + ".json");
            var quelle = manager.getResource(datei);
            if (quelle.isEmpty()) {
                LOG.error("Beute-Modifikator {} fehlt: {}", eintrag, datei);
                continue;
            }
            try (var leser = quelle.get().openAsReader()) {
                var modifikator = lesen(eintrag, JsonParser.parseReader(leser).getAsJsonObject());
                if (modifikator != null) modifikatoren.add(modifikator);
            } catch (IOException | JsonParseException | IllegalStateException | IllegalArgumentException fehler) {
                LOG.error("Beute-Modifikator {} unlesbar", eintrag, fehler);
            }
        }
        return List.copyOf(modifikatoren);
    }

    /** Liest einen Modifikator mit dem Serialisierer, den sein "type" nennt; null, wenn das misslingt. */
    private static IGlobalLootModifier lesen(Identifier eintrag, JsonObject json) {
        if (!json.has("type")) {
            LOG.error("Beute-Modifikator {}: kein Typ", eintrag);
            return null;
        }
        var typ = Identifier.parse(json.get("type").getAsString());
        if (!(NeoForgeRegistries.eintraege(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS).get(typ)
                instanceof MapCodec<?> codec)) {
            LOG.error("Beute-Modifikator {}: unbekannter Typ {}", eintrag, typ);
            return null;
        }
        var ergebnis = codec.codec().parse(JsonOps.INSTANCE, json);
        ergebnis.ifError(f -> LOG.error("Beute-Modifikator {} unlesbar: {}", eintrag, f.message()));
        return ergebnis.result().map(IGlobalLootModifier.class::cast).orElse(null);
    }

    /** Wendet jeden geladenen Modifikator der Reihe nach auf die gewürfelte Beute an, wie NeoForge. */
    public static ObjectArrayList<ItemStack> anwenden(ObjectArrayList<ItemStack> beute, LootContext kontext) {
        for (var modifikator : geladen) {
            beute = modifikator.apply(beute, kontext);
        }
        return beute;
    }
}
