// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.client;

/** b7_core's bare-fist first-person renderer; without it no light swing is shown. */
public final class BareFistFirstPersonRenderer {
    private BareFistFirstPersonRenderer() {
    }

    public static boolean lightSwingActive() {
        return false;
    }
}
