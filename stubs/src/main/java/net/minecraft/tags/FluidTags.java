// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Keys of the game's fluid tags. */
public final class FluidTags {
    public static final TagKey<net.minecraft.world.level.material.Fluid> WATER = create("water");
    public static final TagKey<net.minecraft.world.level.material.Fluid> LAVA = create("lava");

    private FluidTags() {
    }

    private static TagKey<net.minecraft.world.level.material.Fluid> create(String name) {
        return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(name));
    }
}
