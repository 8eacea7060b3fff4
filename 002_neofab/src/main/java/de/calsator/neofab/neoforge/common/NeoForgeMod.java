package de.calsator.neofab.neoforge.common;

import de.calsator.neofab.neoforge.fluids.FluidType;

import net.minecraft.core.Holder;
import net.minecraft.tags.FluidTags;

/** Die Dinge, die NeoForge selbst mitbringt: hier die Fluidart des Wassers. */
public final class NeoForgeMod {
    public static final Holder<FluidType> WATER_TYPE = Holder.direct(FluidType.vanilla("water", FluidTags.WATER));

    private NeoForgeMod() {
    }
}
