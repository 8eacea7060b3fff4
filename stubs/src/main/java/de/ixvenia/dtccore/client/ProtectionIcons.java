// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.api.ProtectionType;

import net.minecraft.resources.Identifier;

/** The icon texture of each protection. */
public final class ProtectionIcons {
    private ProtectionIcons() {
    }

    public static Identifier texture(ProtectionType type) {
        return Identifier.fromNamespaceAndPath("b7_core", "textures/gui/protection/" + type.serializedName() + ".png");
    }
}
