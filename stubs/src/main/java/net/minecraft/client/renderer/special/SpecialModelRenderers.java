// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.special;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The registered kinds, by id; NeoFab reads ID_MAPPER to let mods add theirs. */
public class SpecialModelRenderers {
    private static final Map<Identifier, Object> ID_MAPPER = new HashMap<>();

    private SpecialModelRenderers() {
    }
}
