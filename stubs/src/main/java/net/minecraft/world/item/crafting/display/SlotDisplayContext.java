// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

public final class SlotDisplayContext {
    private SlotDisplayContext() {}

    public static ContextMap fromLevel(Level level) {
        return null; // the level's context once ContextMap can be built
    }
}
