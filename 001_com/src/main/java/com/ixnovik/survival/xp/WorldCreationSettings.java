/*
 * Holds one world's settings and stores them as a properties file in the world folder. The
 * settings are an XP percent, four zombie pace levels from 0 to 3, and a cleaned map of rule
 * values. The constructor validates the fixed fields and filters the rule map, so every instance
 * carries only accepted values. forWorld reads the file once per server object and caches the
 * result, including the absence of a file. writeNewWorld creates the file before the world has
 * level data, and read loads it back with invalid rule values replaced by their altwelt defaults.
 */
package com.ixnovik.survival.xp;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/** Block-7-Einstellungen einer Welt, gespeichert in einer Properties-Datei im Weltordner. */
public record WorldCreationSettings(int xpPercent, int zombieDay, int zombieNight, int zombieFeral, int zombieBloodMoon,
                                    Map<String, Integer> regeln) {
    private static final String FILENAME = "block7-world-settings.properties";
    private static final String VERSION = "1";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Weak keys let a stopped server object be collected. Because an empty result is cached too, a
     * file that appears later is not seen by the same server object.
     */
    private static final Map<MinecraftServer, Optional<WorldCreationSettings>> WORLD_SETTINGS =
            Collections.synchronizedMap(new WeakHashMap<>());
    // Ohne Regelwerte: fehlende Regeln liefern ihren Standardwert.
    public static final WorldCreationSettings DEFAULT = new WorldCreationSettings(100, 0, 2, 2, 3);

    public WorldCreationSettings(int xpPercent, int zombieDay, int zombieNight, int zombieFeral, int zombieBloodMoon,
                                 Map<String, Integer> regeln) {
        // Invalid xp or pace values throw IllegalArgumentException, which both B7Code.lese and
        // read turn into an empty result.
        if (!XpWorldSettings.PRESETS.contains(xpPercent)
                || !validPace(zombieDay) || !validPace(zombieNight) || !validPace(zombieFeral) || !validPace(zombieBloodMoon))
            throw new IllegalArgumentException("Unsupported Block 7 world setting");
        // Unknown, non-editable or disallowed rule entries are dropped silently rather than
        // rejected.
        Map<String, Integer> sauber = B7Regeln.bereinigt(regeln);
        this.xpPercent = xpPercent;
        this.zombieDay = zombieDay;
        this.zombieNight = zombieNight;
        this.zombieFeral = zombieFeral;
        this.zombieBloodMoon = zombieBloodMoon;
        this.regeln = sauber;
    }

    public WorldCreationSettings(int xpPercent, int zombieDay, int zombieNight, int zombieFeral, int zombieBloodMoon) {
        this(xpPercent, zombieDay, zombieNight, zombieFeral, zombieBloodMoon, Map.of());
    }

    private static boolean validPace(int value) {
        return value >= 0 && value <= 3;
    }

    /** Gesetzter Regelwert, sonst der Standard der Regel; unbekannte Keys liefern 0. */
    public int regel(String key) {
        Integer stufe = regeln.get(key);
        // Example: without an entry for daylightHours, this returns its standard 18, not the
        // altwelt value 12.
        if (stufe != null) return stufe;
        B7Regeln.Regel regel = B7Regeln.regel(key);
        return regel != null ? regel.standard() : 0;
    }

    public static Optional<WorldCreationSettings> forWorld(MinecraftServer server) {
        // computeIfAbsent on the synchronized map holds its lock while reading, so the file is
        // read at most once per server object, even when the result is empty.
        return WORLD_SETTINGS.computeIfAbsent(server, currentServer -> read(currentServer.getWorldPath(LevelResource.ROOT)));
    }

    static Optional<WorldCreationSettings> read(Path worldRoot) {
        Path file = worldRoot.resolve(FILENAME);
        // A missing file is not logged; it simply yields no settings.
        if (Files.notExists(file)) return Optional.empty();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            // A missing or different version throws IllegalArgumentException, which is caught
            // below, so the whole file is ignored.
            if (!VERSION.equals(properties.getProperty("version"))) throw new IllegalArgumentException("Unsupported version");
            Map<String, Integer> regeln = new HashMap<>();
            for (B7Regeln.Regel regel : B7Regeln.ALLE) {
                String text = properties.getProperty(regel.key());
                // Starts from the altwelt value, so a missing key, an unparseable number and a
                // disallowed value all end up as the altwelt default.
                int stufe = regel.altwelt();
                if (text != null) {
                    try {
                        stufe = Integer.parseInt(text.trim());
                    } catch (NumberFormatException unused) {
                        stufe = regel.altwelt();
                    }
                }
                regeln.put(regel.key(), regel.erlaubt(stufe) ? stufe : regel.altwelt()); // ungueltige Werte -> Altwelt-Vorgabe
            }
            // A missing fixed key makes Integer.parseInt throw NumberFormatException, which is an
            // IllegalArgumentException, so the file is rejected as a whole, unlike bad rule
            // values.
            return Optional.of(new WorldCreationSettings(value(properties, "xpPercent"),
                    value(properties, "zombieDay"), value(properties, "zombieNight"),
                    value(properties, "zombieFeral"), value(properties, "zombieBloodMoon"), regeln));
        } catch (IllegalArgumentException | IOException exception) {
            LOGGER.warn("Could not read Block 7 creation settings in {}", file, exception);
            return Optional.empty();
        }
    }

    private static int value(Properties properties, String key) {
        return Integer.parseInt(properties.getProperty(key));
    }

    public void writeNewWorld(Path worldRoot) throws IOException {
        Path file = worldRoot.resolve(FILENAME);
        // Refuses to write once the world has level data or a settings file; NOFOLLOW_LINKS makes
        // even a dangling symbolic link at the target count as existing.
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS) || Files.exists(worldRoot.resolve("level.dat"))
                || Files.exists(worldRoot.resolve("level.dat_old")))
            throw new IOException("Block 7 settings already belong to this world: " + worldRoot);
        // The temporary file sits in the world folder, so the atomic move stays on one file system
        // and a reader never sees a half-written file.
        Path temporary = Files.createTempFile(worldRoot, "block7-world-settings-", ".tmp");
        try {
            StringBuilder text = new StringBuilder()
                    .append("version=").append(VERSION).append('\n')
                    .append("xpPercent=").append(xpPercent).append('\n')
                    .append("zombieDay=").append(zombieDay).append('\n')
                    .append("zombieNight=").append(zombieNight).append('\n')
                    .append("zombieFeral=").append(zombieFeral).append('\n')
                    .append("zombieBloodMoon=").append(zombieBloodMoon).append('\n');
            for (B7Regeln.Regel regel : B7Regeln.ALLE)
                if (regel.wirksam()) text.append(regel.key()).append('=').append(regel(regel.key())).append('\n');
            Files.writeString(temporary, text.toString(), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failure it removes the leftover file.
            Files.deleteIfExists(temporary);
        }
    }
}
