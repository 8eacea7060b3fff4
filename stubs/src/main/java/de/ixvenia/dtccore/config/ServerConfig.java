// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.config;

/** b7_core's server config values that other mods read. */
public final class ServerConfig {
    /** How long washing takes, in ticks; the stand-in uses two seconds. */
    private static final int WASH_DURATION_TICKS = 40;

    private ServerConfig() {
    }

    public static int washDurationTicks() {
        return WASH_DURATION_TICKS;
    }
}
