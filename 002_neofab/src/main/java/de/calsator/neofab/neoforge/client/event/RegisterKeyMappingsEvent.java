/*
 * Mod bus event through which mods register their key mappings and key categories. Each mapping
 * goes straight to Fabric's key mapping registry, which adds it to the game's options.
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    /** The key categories mods registered, in order; a category is kept once. */
    public static final List<KeyMapping.Category> KATEGORIEN = new ArrayList<>();

    public void register(KeyMapping mapping) {
        KeyMappingHelper.registerKeyMapping(mapping);
    }

    public void registerCategory(KeyMapping.Category category) {
        if (!KATEGORIEN.contains(category)) KATEGORIEN.add(category);
    }
}
