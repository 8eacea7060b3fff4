// Stand-in for Fabric Loader's client launcher (host), not its code: loads the mods and plays one short game session.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Starts the program as Fabric would on a client, in a class loader that applies the mixin configs
 * ({@link MixinLader}): reads every fabric.mod.json on the classpath,
 * makes the mods' entry points and calls the "main" ones, then the "client" ones. Then it plays
 * one short session of the integrated server through the Fabric callbacks ({@link Sitzung}) and
 * prints what it saw. A failing entry point is printed and the start goes on.
 */
public final class KnotClient {
    private static final PrintStream OUT = System.out;

    private KnotClient() {
    }

    /** Sets up the class loader that applies the mixins, runs the start in it, then prints the mixin report. */
    public static void main(String[] args) throws Exception {
        var lader = MixinLader.starten();
        Thread.currentThread().setContextClassLoader(lader);
        lader.loadClass(KnotClient.class.getName()).getMethod("laufen").invoke(null);
        OUT.println("== mixins per config");
        lader.bericht(OUT);
    }

    /** The start inside the launcher's class loader. */
    public static void laufen() throws IOException {
        var loader = FabricLoader.getInstance();
        loader.setEnvironmentType(EnvType.CLIENT);

        OUT.println("== Fabric (stand-in): mods on the classpath");
        var main = new ArrayList<String>();
        var client = new ArrayList<String>();
        for (URL url : Collections.list(KnotClient.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject json;
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            var id = json.get("id").getAsString();
            var name = json.has("name") ? json.get("name").getAsString() : id;
            var version = json.has("version") ? json.get("version").getAsString() : "0";
            loader.addMod(id, name, version);
            OUT.println("  " + id + " " + version + " (" + name + ")");
            if (json.has("entrypoints")) {
                var entrypoints = json.getAsJsonObject("entrypoints");
                main.addAll(namen(entrypoints.get("main")));
                client.addAll(namen(entrypoints.get("client")));
            }
        }

        OUT.println("== entry points: main " + main + ", client " + client);
        for (var name : main) {
            var entrypoint = make(name);
            if (entrypoint == null) continue;
            loader.addEntrypoint("main", entrypoint);
            run("main " + name, () -> ((ModInitializer) entrypoint).onInitialize());
        }
        for (var name : client) {
            var entrypoint = make(name);
            if (entrypoint == null) continue;
            loader.addEntrypoint("client", entrypoint);
            run("client " + name, () -> ((ClientModInitializer) entrypoint).onInitializeClient());
        }

        OUT.println("== one short session of the integrated server");
        run("session", () -> Sitzung.spielen(OUT));
        OUT.println("== done");
    }

    /** The class names of one entry point list: plain strings or objects with a "value". */
    private static List<String> namen(JsonElement list) {
        var names = new ArrayList<String>();
        if (list == null) return names;
        for (var element : list.getAsJsonArray()) {
            names.add(element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString());
        }
        return names;
    }

    private static Object make(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            OUT.println("  entry point " + name + " cannot be made: " + e);
            return null;
        }
    }

    private static void run(String what, Runnable action) {
        try {
            action.run();
            OUT.println("  " + what + ": ok");
        } catch (RuntimeException | LinkageError e) {
            var cause = e instanceof InvocationTargetException i ? i.getCause() : e;
            OUT.println("  " + what + " failed: " + cause);
            var trace = cause.getStackTrace();
            for (int i = 0; i < Math.min(4, trace.length); i++) OUT.println("      at " + trace[i]);
        }
    }
}
