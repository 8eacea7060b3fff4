/*
 * Value wrapper for one Fluid; emptiness is reference equality with Fluids.EMPTY, and record
 * equality compares the wrapped fluid.
 */
package com.ixnovik.survival.port;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** Fluid resource wrapping a single {@link Fluid}. */
public record FluidResource(Fluid fluid) {
    public static final FluidResource EMPTY = new FluidResource(Fluids.EMPTY);

    public static FluidResource of(Fluid fluid) {
        return new FluidResource(fluid);
    }

    public Fluid getFluid() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }
}
