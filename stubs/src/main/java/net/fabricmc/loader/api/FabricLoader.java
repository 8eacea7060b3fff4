// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** The loader: the side, the loaded mods and their entry points, as the launcher set them. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private EnvType environmentType = EnvType.CLIENT;
    private boolean development;
    private Path gameDir = Path.of(".");
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<Object>> entrypoints = new LinkedHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public EnvType getEnvironmentType() {
        return environmentType;
    }

    public void setEnvironmentType(EnvType type) {
        this.environmentType = type;
    }

    public boolean isDevelopmentEnvironment() {
        return development;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Adds a mod as read from its fabric.mod.json (done by the launcher). */
    public void addMod(String id, String name, String version) {
        ModMetadata metadata = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return () -> version;
            }

            @Override
            public String getName() {
                return name;
            }
        };
        mods.put(id, () -> metadata);
    }

    /** Adds an entry point instance under its key ("main", "client", ...). */
    public void addEntrypoint(String key, Object entrypoint) {
        entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(entrypoint);
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        var list = new ArrayList<T>();
        for (Object o : entrypoints.getOrDefault(key, List.of())) {
            if (type.isInstance(o)) list.add(type.cast(o));
        }
        return list;
    }
}
