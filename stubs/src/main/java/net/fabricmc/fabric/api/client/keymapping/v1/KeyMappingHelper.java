// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Registers mod key mappings with the game's options, and reads a mapping's bound key. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    /** Adds the mapping to the game's key mappings; a mapping with an already used name is refused. */
    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping existing : REGISTERED) {
            if (existing.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
            }
        }
        REGISTERED.add(mapping);
        return mapping;
    }

    /** The mod key mappings registered so far, in order. */
    public static synchronized List<KeyMapping> registered() {
        return List.copyOf(REGISTERED);
    }

    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.getKey();
    }
}
