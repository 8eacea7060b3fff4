// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.client.ui;

import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/** Short key labels for b7_core's key hints; without its hint table there is no label. */
public final class DtcKeyHints {
    private DtcKeyHints() {
    }

    public static Optional<Component> label(KeyMapping mapping) {
        return Optional.empty();
    }
}
