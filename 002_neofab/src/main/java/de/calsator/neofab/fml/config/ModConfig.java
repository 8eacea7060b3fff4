package de.calsator.neofab.fml.config;

/** Eine angemeldete Konfiguration einer Mod: Art, Beschreibung und Dateiname. */
public final class ModConfig {
    /** Wo und wann die Konfiguration gilt. */
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP,
        LOCAL;

        /** Der Dateiname, der ohne eigene Angabe gilt: {@code <modid>-<art>.toml}. */
        public String dateiName(String modId) {
            return modId + "-" + name().toLowerCase(java.util.Locale.ROOT) + ".toml";
        }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;
    private final String modId;

    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public String getModId() {
        return modId;
    }

    @Override
    public String toString() {
        return modId + ":" + fileName + " (" + type + ")";
    }
}
