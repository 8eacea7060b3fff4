// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The vanilla fluids. */
public final class Fluids {
    public static final Fluid EMPTY = register(new Fluid("empty", false));
    public static final Fluid WATER = register(new Fluid("water", true));
    public static final Fluid LAVA = register(new Fluid("lava", true));

    private Fluids() {
    }

    private static Fluid register(Fluid fluid) {
        BuiltInRegistries.FLUID.register(ResourceKey.create(Registries.FLUID, Identifier.parse(fluid.toString())), fluid);
        return fluid;
    }
}
