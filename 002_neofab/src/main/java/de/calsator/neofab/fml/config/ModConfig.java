package de.calsator.neofab.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

    private static final Logger LOG = LoggerFactory.getLogger("NeoFab");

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

    /** Liest die Datei der Konfiguration aus dem Ordner. Fehlt sie, oder fehlten Werte oder lehnte die
     *  Beschreibung welche ab, wird sie mit den Vorgaben und Kommentaren der Beschreibung geschrieben.
     *  Eine Datei, die kein TOML ist, wird gemeldet; dann gelten die Vorgaben. */
    public void laden(Path ordner) {
        Path datei = ordner.resolve(fileName);
        CommentedConfig daten = TomlFormat.instance().createConfig(LinkedHashMap::new);
        try {
            if (Files.exists(datei)) {
                TomlFormat.instance().createParser().parse(datei, daten, ParsingMode.REPLACE, FileNotFoundAction.THROW_ERROR);
            }
        } catch (ParsingException fehler) {
            LOG.warn("Konfiguration {} nicht lesbar, es gelten die Vorgaben: {}", datei, fehler.getMessage());
            spec.entladen();
            return;
        }
        if (!spec.laden(daten, meldung -> LOG.warn("Konfiguration {}: {}", datei, meldung))) {
            try {
                Files.createDirectories(ordner);
            } catch (IOException fehler) {
                throw new UncheckedIOException(fehler);
            }
            TomlFormat.instance().createWriter().write(daten, datei, WritingMode.REPLACE);
        }
    }

    /** Entlädt die Konfiguration: ihre Werte gelten wieder als Vorgaben. */
    public void entladen() {
        spec.entladen();
    }

    @Override
    public String toString() {
        return modId + ":" + fileName + " (" + type + ")";
    }
}
