package de.calsator.neofab.neoforge.fluids.capability;

import de.calsator.neofab.neoforge.fluids.FluidStack;

/** Tanks eines Blocks oder Gegenstands, in die Fluid gefüllt und aus denen es entnommen wird. */
public interface IFluidHandler {
    /** Ob nur geprüft oder wirklich ausgeführt wird. */
    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }
    }

    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Füllt so viel wie möglich ein und meldet die Menge. */
    int fill(FluidStack resource, FluidAction action);

    FluidStack drain(FluidStack resource, FluidAction action);

    FluidStack drain(int maxDrain, FluidAction action);
}
