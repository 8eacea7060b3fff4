/*
 * Defines the fixed table of world rules and a helper that filters any key/value map down to valid
 * entries. The static block builds the list and indexes it by key. WorldCreationSettings relies on
 * bereinigt to keep only accepted values and on regel to find a rule's standard. The xp and zombie
 * settings are not rules here, even though SEITEN lists them for the menu.
 */
package com.ixnovik.survival.xp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Regelstufen von Block 7: je Regel Standardwert, Vorgabe fuer Welten ohne Einstellungsdatei ({@code altwelt}),
 *  erlaubte Werte, Darstellungsart und ob die Regel bearbeitbar ist ({@code wirksam}). */
public final class B7Regeln {
    public enum Art { PROZENT, MINUTEN, STUNDEN, TAGE, ANZAHL, BENANNT }

    /**
     * standard is used when a world's settings lack the rule, and altwelt when a world has no
     * settings file or a read value is rejected. The two differ for daylightHours (18 vs 12) and
     * airDropFrequency (72 vs 0).
     */
    public record Regel(String key, int standard, int altwelt, List<Integer> werte, Art art, boolean wirksam) {
        public boolean erlaubt(int wert) {
            // Uses List.contains, so the allowed values need not be sorted and each check is one
            // scan of the list.
            return werte.contains(wert);
        }
    }

    public static final List<Regel> ALLE;
    /**
     * This field must stay declared above the static block: static initializers run in source
     * order, and the block fills this map.
     */
    private static final Map<String, Regel> NACH_KEY = new HashMap<>();

    public static Regel regel(String key) {
        // Returns null for keys outside ALLE, including xp and the zombie keys.
        return NACH_KEY.get(key);
    }

    /** Behaelt nur bekannte, wirksame Regeln mit erlaubtem Wert; alles andere faellt weg. */
    public static Map<String, Integer> bereinigt(Map<String, Integer> eingabe) {
        Map<String, Integer> bereinigt = new HashMap<>();
        if (eingabe != null) for (Map.Entry<String, Integer> eintrag : eingabe.entrySet()) {
            Regel regel = NACH_KEY.get(eintrag.getKey());
            // Rules with wirksam false are always dropped, so their values never reach a settings
            // object and readers fall back to the standard.
            if (regel == null || !regel.wirksam() || eintrag.getValue() == null
                    || !regel.erlaubt(eintrag.getValue())) continue;
            bereinigt.put(regel.key(), eintrag.getValue());
        }
        // The result is unmodifiable. Null keys and null values never reach Map.copyOf, because
        // the check above skips them.
        return Map.copyOf(bereinigt);
    }

    static {
        List<Regel> regeln = new ArrayList<>();
        // Shared by the three block damage rules.
        List<Integer> prozent = List.of(25, 50, 75, 100, 125, 150, 175, 200, 300);
        regeln.add(new Regel("dayMinutes", 60, 60, List.of(10, 20, 30, 40, 50, 60, 90, 120), Art.MINUTEN, true));
        regeln.add(new Regel("daylightHours", 18, 12, List.of(12, 14, 16, 18), Art.STUNDEN, true));
        regeln.add(new Regel("bloodMoonFrequency", 7, 7, List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 20, 30),
                Art.TAGE, true));
        regeln.add(new Regel("bloodMoonRange", 0, 0, List.of(0, 1, 2, 3, 4, 7, 10, 14, 20), Art.TAGE, true));
        regeln.add(new Regel("bloodMoonWarning", 1, 1, List.of(0, 1, 2), Art.BENANNT, true));
        regeln.add(new Regel("bloodMoonEnemyCount", 80, 80, List.of(4, 6, 8, 10, 12, 16, 24, 32, 64, 80), Art.ANZAHL, true));
        regeln.add(new Regel("zombieFeralSense", 0, 0, List.of(0, 1, 2, 3), Art.BENANNT, true));
        regeln.add(new Regel("airDropFrequency", 72, 0, List.of(0, 24, 72, 168), Art.BENANNT, true));
        regeln.add(new Regel("airDropMarker", 1, 1, List.of(0, 1), Art.BENANNT, true));
        regeln.add(new Regel("blockDamagePlayer", 100, 100, prozent, Art.PROZENT, true));
        regeln.add(new Regel("blockDamageAI", 100, 100, prozent, Art.PROZENT, true));
        regeln.add(new Regel("blockDamageAIBM", 100, 100, prozent, Art.PROZENT, true));
        regeln.add(new Regel("lootAbundance", 100, 100, List.of(25, 33, 50, 67, 75, 100, 150, 200), Art.PROZENT, true));
        regeln.add(new Regel("lootRespawnDays", 7, 7, List.of(0, 5, 7, 10, 15, 20, 30, 40, 50), Art.TAGE, true));
        regeln.add(new Regel("deathPenalty", 2, 2, List.of(0, 1, 2, 3), Art.BENANNT, true));
        regeln.add(new Regel("dropOnDeath", 3, 3, List.of(0, 1, 3, 4), Art.BENANNT, true));
        regeln.add(new Regel("dropOnQuit", 0, 0, List.of(0, 1, 2, 3), Art.BENANNT, true));
        regeln.add(new Regel("enemySpawnMode", 1, 1, List.of(0, 1), Art.BENANNT, true));
        // Nicht bearbeitbare Werte (wirksam = false), nur ein erlaubter Wert.
        regeln.add(new Regel("maxSpawnedZombies", 64, 64, List.of(64), Art.ANZAHL, false));
        regeln.add(new Regel("maxSpawnedAnimals", 50, 50, List.of(50), Art.ANZAHL, false));
        // ALLE keeps insertion order, which is also the order in which writeNewWorld writes rules
        // to the file.
        ALLE = List.copyOf(regeln);
        ALLE.forEach(r -> NACH_KEY.put(r.key(), r));
    }

    /** Menueseiten mit den Regelkeys je Seite. */
    public static final List<List<String>> SEITEN = List.of(
            List.of("xp", "dayMinutes", "daylightHours"),
            List.of("bloodMoonFrequency", "bloodMoonRange", "bloodMoonWarning", "bloodMoonEnemyCount",
                    "zombie_day", "zombie_night", "zombie_feral", "zombie_blood_moon", "zombieFeralSense",
                    "airDropFrequency", "airDropMarker"),
            List.of("blockDamagePlayer", "blockDamageAI", "blockDamageAIBM", "lootAbundance",
                    "lootRespawnDays", "deathPenalty", "dropOnDeath", "dropOnQuit", "enemySpawnMode"));

    private B7Regeln() {}
}
