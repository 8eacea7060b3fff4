// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.registry;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** b7_core's sounds that other mods play. */
public final class ModSounds {
    private static final SoundEvent WASH_HANDS_EVENT = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("b7_core", "wash_hands"));

    public static final Supplier<SoundEvent> WASH_HANDS = () -> WASH_HANDS_EVENT;

    private ModSounds() {
    }
}
