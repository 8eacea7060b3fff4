// Stand-in for the game's data pack loading (host), not its code: the classpath's data packs, their tags bound, their recipes loaded, read by the registered listeners.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;

import org.slf4j.Logger;

/**
 * Loads the server data as the game does when a world starts: every classpath root holding a
 * {@code data} folder is one pack; first the packs' tags are bound in the registries, then the packs'
 * recipes go to the server's recipe manager and each reload listener registered for server data runs
 * over them, one after the other on the calling thread.
 */
public final class Datenpakete {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** How many tags the last load bound. */
    static int tags;
    /** How many recipes the last load gave the recipe manager. */
    static int rezepte;

    private Datenpakete() {
    }

    /** Binds the packs' tags, loads their recipes into the server's recipe manager, then runs every server-data
     *  reload listener over them; returns how many packs there were. */
    public static int laden(MinecraftServer server) {
        List<PackResources> packs = packs();
        tags = 0;
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) tags += tagsBinden(packs, (MappedRegistry<?>) registry);
        var manager = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        var rezeptDateien = FileToIdConverter.json("recipe");
        List<RecipeHolder<?>> geladen = new ArrayList<>();
        rezeptDateien.listMatchingResources(manager).forEach((datei, quelle) -> {
            Identifier id = rezeptDateien.fileToId(datei);
            try (var leser = quelle.openAsReader()) {
                var json = JsonParser.parseReader(leser);
                var typ = BuiltInRegistries.RECIPE_SERIALIZER.getValue(Identifier.parse(json.getAsJsonObject().get("type").getAsString()));
                if (typ == null) throw new IllegalArgumentException("Unknown recipe type " + json.getAsJsonObject().get("type"));
                typ.codec().codec().parse(JsonOps.INSTANCE, json)
                        .ifSuccess(rezept -> geladen.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), (Recipe<?>) rezept)))
                        .ifError(fehler -> LOGGER.error("Couldn't parse recipe {}: {}", id, fehler.message()));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse recipe {}", id, e);
            }
        });
        rezepte = geladen.size();
        server.getRecipeManager().replaceRecipes(RecipeMap.create(geladen));
        var state = new PreparableReloadListener.SharedState(manager);
        for (var listener : ResourceLoader.get(PackType.SERVER_DATA).listeners().values()) {
            listener.reload(state, Runnable::run, CompletableFuture::completedFuture, Runnable::run).join();
        }
        return packs.size();
    }

    /**
     * Binds the tags of one registry from {@code data/<namespace>/tags/<registry>/<path>.json}: in pack order
     * each file's {@code values} add to the tag, {@code "replace": true} drops what earlier packs gave. An entry
     * is an id, {@code #tag} or {@code {"id": ..., "required": false}}; a tag whose required entries are not
     * all there is reported and stays as it was. Tags without files keep what they hold (the stand-in's
     * vanilla ones stand for the vanilla pack). Returns how many tags were bound.
     */
    private static <T> int tagsBinden(List<PackResources> packs, MappedRegistry<T> registry) {
        Identifier name = registry.key().identifier();
        String verzeichnis = "tags/" + ("minecraft".equals(name.getNamespace())
                ? name.getPath() : name.getNamespace() + "/" + name.getPath());
        var dateien = FileToIdConverter.json(verzeichnis);
        Map<Identifier, List<JsonElement>> eintraege = new LinkedHashMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(PackType.SERVER_DATA)) {
                pack.listResources(PackType.SERVER_DATA, namespace, verzeichnis, (datei, quelle) -> {
                    if (!datei.getPath().endsWith(".json")) return;
                    Identifier tag = dateien.fileToId(datei);
                    try (var leser = new InputStreamReader(quelle.get(), StandardCharsets.UTF_8)) {
                        var json = JsonParser.parseReader(leser).getAsJsonObject();
                        var liste = eintraege.computeIfAbsent(tag, t -> new ArrayList<>());
                        if (json.has("replace") && json.get("replace").getAsBoolean()) liste.clear();
                        json.getAsJsonArray("values").forEach(liste::add);
                    } catch (IOException | RuntimeException e) {
                        LOGGER.error("Couldn't read tag {} from {}", tag, pack.packId(), e);
                    }
                });
            }
        }
        Map<Identifier, List<Holder<T>>> fertig = new HashMap<>();
        int gebunden = 0;
        for (Identifier tag : eintraege.keySet()) {
            List<Holder<T>> glieder = glieder(registry, eintraege, tag, fertig, new HashSet<>());
            if (glieder == null) continue;
            registry.bindTag(TagKey.create(registry.key(), tag), glieder);
            gebunden++;
        }
        return gebunden;
    }

    /** The members of a tag with its referenced tags resolved; null if a required entry is missing (reported). */
    private static <T> List<Holder<T>> glieder(MappedRegistry<T> registry, Map<Identifier, List<JsonElement>> eintraege,
                                               Identifier tag, Map<Identifier, List<Holder<T>>> fertig, Set<Identifier> offen) {
        if (fertig.containsKey(tag)) return fertig.get(tag);
        Set<Holder<T>> glieder = new LinkedHashSet<>();
        List<String> fehlend = new ArrayList<>();
        offen.add(tag);
        for (JsonElement eintrag : eintraege.get(tag)) {
            var objekt = eintrag.isJsonObject() ? eintrag.getAsJsonObject() : null;
            String text = objekt != null ? objekt.get("id").getAsString() : eintrag.getAsString();
            boolean pflicht = objekt == null || !objekt.has("required") || objekt.get("required").getAsBoolean();
            List<Holder<T>> gefunden = null;
            if (text.startsWith("#")) {
                Identifier verweis = Identifier.parse(text.substring(1));
                if (eintraege.containsKey(verweis) && !offen.contains(verweis)) {
                    gefunden = glieder(registry, eintraege, verweis, fertig, offen);
                } else if (!eintraege.containsKey(verweis)) {
                    gefunden = registry.get(TagKey.create(registry.key(), verweis)).map(HolderSet::contents).orElse(null);
                }
            } else {
                gefunden = registry.get(Identifier.parse(text)).filter(Holder.Reference::isBound)
                        .<List<Holder<T>>>map(List::of).orElse(null);
            }
            if (gefunden != null) glieder.addAll(gefunden);
            else if (pflicht) fehlend.add(text);
        }
        offen.remove(tag);
        List<Holder<T>> ergebnis = fehlend.isEmpty() ? List.copyOf(glieder) : null;
        if (ergebnis == null) {
            LOGGER.error("Couldn't load tag {} of {} as it is missing following references: {}", tag, registry.key().identifier(), fehlend);
        }
        fertig.put(tag, ergebnis);
        return ergebnis;
    }

    private static List<PackResources> packs() {
        List<PackResources> packs = new ArrayList<>();
        try {
            for (var url : Collections.list(Datenpakete.class.getClassLoader().getResources("data"))) {
                if ("jar".equals(url.getProtocol())) {
                    File jar = new File(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                    packs.add(new FilePackResources(jar.getName(), new FilePackResources.SharedZipFileAccess(jar), ""));
                } else if ("file".equals(url.getProtocol())) {
                    Path root = Path.of(url.toURI()).getParent();
                    packs.add(new PathPackResources(root.toString(), root));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return packs;
    }
}
