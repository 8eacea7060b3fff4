// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.material;

import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.tags.FluidTags;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The vanilla fluids. */
public final class Fluids {
    public static final Fluid EMPTY = register(new Fluid("empty", false));
    public static final Fluid WATER = register(new Fluid("water", true));
    public static final Fluid LAVA = register(new Fluid("lava", true));

    static {
        // The vanilla data's fluid tag that the program reads.
        ((MappedRegistry<Fluid>) BuiltInRegistries.FLUID).bindTag(FluidTags.WATER, List.of(BuiltInRegistries.FLUID.wrapAsHolder(WATER)));
    }

    private Fluids() {
    }

    private static Fluid register(Fluid fluid) {
        BuiltInRegistries.FLUID.register(ResourceKey.create(Registries.FLUID, Identifier.parse(fluid.toString())), fluid);
        return fluid;
    }
}
