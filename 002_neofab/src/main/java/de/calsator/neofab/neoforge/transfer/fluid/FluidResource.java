/*
 * Wraps a fluid type without an amount; of maps both null and the empty fluid to the shared EMPTY
 * instance.
 */
package de.calsator.neofab.neoforge.transfer.fluid;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** Ein Fluid als Ressource, ohne Menge. */
public record FluidResource(Fluid fluid) {
    public static final FluidResource EMPTY = new FluidResource(Fluids.EMPTY);

    public static FluidResource of(Fluid fluid) {
        // Because of never passes null on, isEmpty can compare by identity.
        return fluid == null || fluid == Fluids.EMPTY ? EMPTY : new FluidResource(fluid);
    }

    public Fluid getFluid() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }
}
