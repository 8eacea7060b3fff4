// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.api.ProtectionType;

import net.minecraft.resources.Identifier;

/** The icon texture of each protection; b7_core ships the textures, so the stand-in has none. */
public final class ProtectionIcons {
    private ProtectionIcons() {
    }

    public static Identifier texture(ProtectionType type) {
        return null;
    }
}
