package com.ixnovik.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Each of the three parts names its mixin configs in its fabric.mod.json; together they list
 * exactly the mixin classes (those in a ".mixin." package) that the part's build holds, but for the
 * older version's mixins that compile and stay out of the config (their targets are 1.20.1's).
 */
class MixinConfigsTest {
    private static final Set<String> OLDER_VERSION = Set.of(
            "com.ixnovik.survival.mixin.client.LocalPlayerSneakingSpeedMixin",
            "com.ixnovik.survival.mixin.client.B7OptionenFamilieMixin",
            "com.ixnovik.survival.mixin.client.B7OptionenRouteMixin");

    @Test
    void everyBuiltMixinIsListedAndEveryListedOneIsBuilt() throws Exception {
        List<URL> parts = Collections.list(getClass().getClassLoader().getResources("fabric.mod.json"));
        assertEquals(3, parts.size(), "fabric.mod.json of 001_com, 002_neofab and 003_neofab");
        for (URL url : parts) {
            Path json = path(url.toURI());
            Path root = json.getParent();
            Set<String> listed = new TreeSet<>();
            for (var config : read(json).getAsJsonArray("mixins")) {
                JsonObject mixins = read(root.resolve(config.getAsString()));
                String pkg = mixins.get("package").getAsString();
                for (String side : List.of("mixins", "client")) {
                    mixins.getAsJsonArray(side).forEach(name -> listed.add(pkg + "." + name.getAsString()));
                }
            }
            Set<String> built = new TreeSet<>();
            try (Stream<Path> files = Files.walk(root)) {
                files.map(file -> root.relativize(file).toString().replace('\\', '/'))
                        .filter(name -> name.endsWith(".class") && !name.contains("$") && name.contains("/mixin/"))
                        .forEach(name -> built.add(name.substring(0, name.length() - 6).replace('/', '.')));
            }
            built.removeAll(OLDER_VERSION);
            assertEquals(built, listed, "mixin classes built in " + root + " against those its configs list");
        }
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /** The file behind a class path URL, in a directory or in a packaged jar. */
    private static Path path(URI uri) throws IOException {
        if (!uri.getScheme().equals("jar")) return Path.of(uri);
        try {
            FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException alreadyOpen) {
            // Another part's file in the same jar opened it already.
        }
        return Path.of(uri);
    }
}
