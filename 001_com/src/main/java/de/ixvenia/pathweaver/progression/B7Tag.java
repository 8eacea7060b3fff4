/*
 * Gives the length of a day in ticks, read from the running world's settings.
 */
package de.ixvenia.pathweaver.progression;

import com.ixnovik.survival.xp.WorldCreationSettings;

import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;

import net.minecraft.server.MinecraftServer;

/**
 * Laenge eines Tages in Ticks: die Weltregel dayMinutes (10..120) mal 1200 Ticks je Minute.
 * Ohne laufenden Server, bei ungueltigem Wert oder bei einem Fehler gilt der Standard von 72000 Ticks.
 */
public final class B7Tag {
    private static final long STANDARD = 72_000L;

    private B7Tag() {}

    public static long takte() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return STANDARD;
            // When the world has no settings, the 60 here gives 60 * 1200 = 72000, the same value
            // as STANDARD.
            int dayMinutes = WorldCreationSettings.forWorld(server)
                    .map(s -> s.regel("dayMinutes"))
                    .orElse(60);
            if (dayMinutes < 10 || dayMinutes > 120) return STANDARD;
            // Example: dayMinutes 20 gives 20 * 1200 = 24000 ticks; the long literal keeps the
            // product in long arithmetic.
            return dayMinutes * 1200L;
        } catch (RuntimeException ignored) {
            return STANDARD;
        }
    }
}
