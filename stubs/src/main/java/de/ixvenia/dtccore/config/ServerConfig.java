// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.config;

/** b7_core's server config values that other mods read. */
public final class ServerConfig {
    private static int washDurationTicks = 40;

    private ServerConfig() {
    }

    public static int washDurationTicks() {
        return washDurationTicks;
    }

    public static void setWashDurationTicks(int ticks) {
        washDurationTicks = ticks;
    }
}
