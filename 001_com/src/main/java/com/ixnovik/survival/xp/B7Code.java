/*
 * Turns a world's settings into a 15-letter code and back. code looks up each field's value as an
 * index into its list of allowed values, packs the indexes into one mixed-radix number, and writes
 * it as twelve base-26 letters after the fixed letter 'A', followed by a two-letter checksum. lese
 * reverses each step and rejects any input that does not round-trip. FELDER fixes both the field
 * order and the digit sizes, so code and lese must share it unchanged.
 */
package com.ixnovik.survival.xp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** 15-Zeichen-Code fuer Weltregeln: Stelle 0 = 'A', Stellen 1..12 = alle Feldstufen als Zahl zur Basis 26,
 *  Stellen 13+14 = Pruefsumme ueber Stellen 0..12. Ausgabe in Gruppen 5-5-5. */
public final class B7Code {

    /**
     * werte lists the allowed values of one field; a value's position in this list is the digit
     * stored for it.
     */
    private record Feld(String key, int... werte) {}

    /**
     * The order and list lengths here define the code. The product of all list lengths, about
     * 7.3e16, must stay below 26^12, about 9.5e16, or codes no longer fit in twelve letters.
     * Reordering or extending any list changes the meaning of every existing code.
     */
    private static final Feld[] FELDER = {
            new Feld("xp", 0, 25, 50, 75, 100, 125, 150, 175, 200, 300, 500),
            new Feld("zombie_day", 0, 1, 2, 3),
            new Feld("zombie_night", 0, 1, 2, 3),
            new Feld("zombie_feral", 0, 1, 2, 3),
            new Feld("zombie_blood_moon", 0, 1, 2, 3),
            new Feld("dayMinutes", 10, 20, 30, 40, 50, 60, 90, 120),
            new Feld("daylightHours", 12, 14, 16, 18),
            new Feld("bloodMoonFrequency", 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 20, 30),
            new Feld("bloodMoonRange", 0, 1, 2, 3, 4, 7, 10, 14, 20),
            new Feld("bloodMoonWarning", 0, 1, 2),
            new Feld("bloodMoonEnemyCount", 4, 6, 8, 10, 12, 16, 24, 32, 64, 80),
            new Feld("zombieFeralSense", 0, 1, 2, 3),
            new Feld("airDropFrequency", 0, 24, 72, 168),
            new Feld("airDropMarker", 0, 1),
            new Feld("blockDamagePlayer", 25, 50, 75, 100, 125, 150, 175, 200, 300),
            new Feld("blockDamageAI", 25, 50, 75, 100, 125, 150, 175, 200, 300),
            new Feld("blockDamageAIBM", 25, 50, 75, 100, 125, 150, 175, 200, 300),
            new Feld("lootAbundance", 25, 33, 50, 67, 75, 100, 150, 200),
            new Feld("lootRespawnDays", 0, 5, 7, 10, 15, 20, 30, 40, 50),
            new Feld("deathPenalty", 0, 1, 2, 3), new Feld("dropOnDeath", 0, 1, 3, 4),
            new Feld("dropOnQuit", 0, 1, 2, 3),
            new Feld("enemySpawnMode", 0, 1)
    };

    private static final int WERTE = 12;
    public static final int LAENGE = 15;

    private B7Code() {}

    public static String code(WorldCreationSettings worldSettings) {
        long wert = 0;
        for (Feld feld : FELDER) {
            int stelle = stelle(feld, wert(worldSettings, feld.key()));
            // A value missing from the field's list falls back to the default settings' index, and
            // to index 0 if even that is not listed, so code always produces a string.
            if (stelle < 0) stelle = Math.max(0, stelle(feld, vorgabe(feld.key())));
            // The first field ends up most significant: after xp 100 (index 4 of 11) and
            // zombie_day 0 (index 0 of 4), wert is 4 * 4 + 0 = 16.
            wert = wert * feld.werte().length + stelle;
        }
        char[] buchstaben = new char[LAENGE];
        buchstaben[0] = (char) ('A' + 0);
        // Fills positions 12 down to 1 with the least significant base-26 digit first, so position
        // 1 holds the highest digit.
        for (int i = WERTE; i >= 1; i--) {
            buchstaben[i] = (char) ('A' + (int) (wert % 26));
            wert /= 26;
        }
        int pruefe = pruefe(buchstaben);
        // The checksum lies in 0..675 and is split into two letters; for example, 100 gives 'D'
        // (100 / 26 = 3) and 'W' (100 % 26 = 22).
        buchstaben[13] = (char) ('A' + pruefe / 26);
        buchstaben[14] = (char) ('A' + pruefe % 26);
        return gruppen(new String(buchstaben));
    }

    public static Optional<WorldCreationSettings> lese(String raw) {
        // The input is normalized first, so case, hyphens and spaces do not matter.
        String code = roh(raw);
        if (code.length() != LAENGE || code.charAt(0) != 'A') return Optional.empty();
        char[] buchstaben = code.toCharArray();
        int pruefe = pruefe(buchstaben);
        if (buchstaben[13] != 'A' + pruefe / 26 || buchstaben[14] != 'A' + pruefe % 26) return Optional.empty();

        long wert = 0;
        for (int i = 1; i <= WERTE; i++) wert = wert * 26 + (buchstaben[i] - 'A');
        Map<String, Integer> map = new HashMap<>();
        // Peels the fields off in reverse FELDER order, because the last field is the least
        // significant digit; each index is reduced modulo its list length, so it is always in
        // range.
        for (int i = FELDER.length - 1; i >= 0; i--) {
            int[] werte = FELDER[i].werte();
            map.put(FELDER[i].key(), werte[(int) (wert % werte.length)]);
            wert /= werte.length;
        }
        if (wert != 0) return Optional.empty(); // Zahl groesser als alle Feldkombinationen
        try {
            // The map also carries xp and the zombie keys, which the constructor's cleanup drops
            // because they are not rules. A decoded xp value that is not an accepted preset makes
            // the constructor throw, which becomes an empty result.
            return Optional.of(new WorldCreationSettings(map.get("xp"), map.get("zombie_day"),
                    map.get("zombie_night"), map.get("zombie_feral"), map.get("zombie_blood_moon"), map));
        } catch (IllegalArgumentException unused) {
            return Optional.empty();
        }
    }

    public static String roh(String raw) {
        StringBuilder roh = new StringBuilder();
        if (raw != null) {
            String normal = raw.toUpperCase(Locale.ROOT);
            // Keeps only the letters A..Z and stops after 16 of them, so over-long input stays too
            // long and fails the length check instead of being cut down to something that might
            // pass.
            for (int i = 0; i < normal.length() && roh.length() <= LAENGE; i++) {
                char zeichen = normal.charAt(i);
                if (zeichen >= 'A' && zeichen <= 'Z') roh.append(zeichen);
            }
        }
        return roh.toString();
    }

    private static String gruppen(String code) {
        // Given the 15-letter string, this yields 17 characters such as ABCDE-FGHIJ-KLMNO.
        return code.substring(0, 5) + "-" + code.substring(5, 10) + "-" + code.substring(10);
    }

    private static int pruefe(char[] buchstaben) {
        int pruefe = 7;
        // Because 31 shares no factor with 676 and a letter's value changes by at most 25,
        // changing any single letter in positions 0..12 always changes the result.
        for (int i = 0; i < LAENGE - 2; i++) pruefe = (pruefe * 31 + (buchstaben[i] - 'A')) % 676;
        return pruefe;
    }

    private static int stelle(Feld feld, int wert) {
        // Linear search that returns -1 when the value is not listed, which code treats as a cue
        // to use the default.
        for (int i = 0; i < feld.werte().length; i++) if (feld.werte()[i] == wert) return i;
        return -1;
    }

    private static int wert(WorldCreationSettings worldSettings, String key) {
        // xp and the four zombie keys are record components; every other key goes through regel,
        // which supplies the rule's standard when the world has no value.
        return switch (key) {
            case "xp" -> worldSettings.xpPercent();
            case "zombie_day" -> worldSettings.zombieDay();
            case "zombie_night" -> worldSettings.zombieNight();
            case "zombie_feral" -> worldSettings.zombieFeral();
            case "zombie_blood_moon" -> worldSettings.zombieBloodMoon();
            default -> worldSettings.regel(key);
        };
    }

    private static int vorgabe(String key) {
        return wert(WorldCreationSettings.DEFAULT, key);
    }
}
