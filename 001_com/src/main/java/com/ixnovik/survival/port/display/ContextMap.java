/*
 * Lets display code resolve slot contents against the level's registries through one context
 * object.
 */
package com.ixnovik.survival.port.display;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

/** Wraps the level; methods receiving it fetch the {@link RegistryAccess} from it. */
public record ContextMap(Level level) {
    public RegistryAccess registries() {
        return level.registryAccess();
    }
}
