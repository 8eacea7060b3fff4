// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.FuelValues;

/** The context slot displays resolve in: the level's fuel values and registries. */
public final class SlotDisplayContext {
    public static final ContextKey<FuelValues> FUEL_VALUES = ContextKey.vanilla("fuel_values");
    public static final ContextKey<HolderLookup.Provider> REGISTRIES = ContextKey.vanilla("registries");
    public static final ContextKeySet CONTEXT = new ContextKeySet.Builder().optional(FUEL_VALUES).optional(REGISTRIES).build();

    private SlotDisplayContext() {}

    public static ContextMap fromLevel(Level level) {
        return new ContextMap.Builder()
                .withOptionalParameter(FUEL_VALUES, level == null ? null : level.fuelValues())
                .withOptionalParameter(REGISTRIES, level == null ? null : level.registryAccess())
                .create(CONTEXT);
    }
}
