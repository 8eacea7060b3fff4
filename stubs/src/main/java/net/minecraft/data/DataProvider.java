// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.data;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/** Writes generated data files. */
public interface DataProvider {
    CompletableFuture<?> run(CachedOutput output);

    String getName();

    /** Writes the JSON, pretty-printed, to the path. */
    static CompletableFuture<?> saveStable(CachedOutput output, JsonElement json, Path path) {
        return CompletableFuture.runAsync(() -> {
            try {
                String text = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json);
                output.writeIfNeeded(path, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
