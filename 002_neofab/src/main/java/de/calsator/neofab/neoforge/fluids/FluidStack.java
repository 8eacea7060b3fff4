/*
 * Holds a fluid with an amount. Any stack with a null or empty fluid, or with an amount of zero or
 * less, counts as empty and then reads as Fluids.EMPTY with amount 0.
 */
package de.calsator.neofab.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** Eine Menge eines Fluids in Millibuckets. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public FluidStack copy() {
        // An empty stack copies to the shared EMPTY; for example, new FluidStack(Fluids.WATER,
        // -5).copy() returns EMPTY.
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }
}
