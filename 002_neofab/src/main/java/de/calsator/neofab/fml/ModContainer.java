/*
 * Holds one mod's id and event bus, the configurations it registers, and extension objects keyed
 * by class. The id also serves as the namespace and as the stem of default config file names: with
 * id "foo", registerConfig(COMMON, spec) stores "foo-common.toml". The getters return unmodifiable
 * views of the live collections, so later registrations still show through views taken earlier.
 */
package de.calsator.neofab.fml;

import de.calsator.neofab.fml.config.IConfigSpec;
import de.calsator.neofab.fml.config.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;

/**
 * Eine von NeoFab geladene Mod: ihre Kennung, ihr Mod-Bus, ihre angemeldeten Konfigurationen
 * und Erweiterungspunkte.
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    /**
     * Kept in registration order without a duplicate check, so registering the same type twice
     * gives two entries.
     */
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> erweiterungen = new LinkedHashMap<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public String getNamespace() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Meldet eine Konfiguration unter dem üblichen Dateinamen {@code <modid>-<art>.toml} an. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, type.dateiName(modId));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, modId, fileName));
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    /**
     * A second registration under the same class replaces the first value, and the entry keeps the
     * position of its first insertion.
     */
    public <T> void registerExtensionPoint(Class<? extends T> punkt, T erweiterung) {
        erweiterungen.put(punkt, erweiterung);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getCustomExtension(Class<? extends T> punkt) {
        return Optional.ofNullable((T) erweiterungen.get(punkt));
    }

    public Map<Class<?>, Object> getExtensionPoints() {
        return Collections.unmodifiableMap(erweiterungen);
    }

    @Override
    public String toString() {
        return modId;
    }
}
