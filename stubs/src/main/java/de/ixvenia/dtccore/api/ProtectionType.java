// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import java.util.Locale;

/** The timed protections a character can have. */
public enum ProtectionType {
    HEAT_PROTECTION,
    COLD_PROTECTION;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
