/*
 * Wraps a block's NeoForge fluid capability behind a tank-indexed API whose insertions are
 * deferred to a Transaction. block looks up the handler for a position and side. The query methods
 * read the tanks directly, while insert only simulates a fill and queues the real fill to run when
 * the transaction commits.
 */
package com.ixnovik.survival.port;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import de.calsator.neofab.neoforge.capabilities.Capabilities;
import de.calsator.neofab.neoforge.fluids.FluidStack;
import de.calsator.neofab.neoforge.fluids.capability.IFluidHandler;

public final class ResourceHandler<T> {

    private final IFluidHandler handler;

    private ResourceHandler(IFluidHandler handler) {
        this.handler = handler;
    }

    public static ResourceHandler<FluidResource> block(Level level, BlockPos pos, Direction side) {
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
        // Returns null rather than a wrapper when the block exposes no fluid handler, so callers
        // must check.
        return handler == null ? null : new ResourceHandler<>(handler);
    }

    public int size() {
        return handler.getTanks();
    }

    public FluidResource getResource(int tank) {
        FluidStack stack = handler.getFluidInTank(tank);
        return stack.isEmpty() ? FluidResource.EMPTY : FluidResource.of(stack.getFluid());
    }

    public long getAmountAsLong(int tank) {
        return handler.getFluidInTank(tank).getAmount();
    }

    public boolean isValid(int tank, FluidResource resource) {
        // Validity is probed with a one-unit stack of the resource's fluid, so no amount plays a
        // part.
        return handler.isFluidValid(tank, new FluidStack(resource.getFluid(), 1));
    }

    public long getCapacityAsLong(int tank, FluidResource resource) {
        // A tank that rejects the fluid reports zero capacity for it.
        return isValid(tank, resource) ? handler.getTankCapacity(tank) : 0;
    }

    public int insert(FluidResource resource, int amount, Transaction transaction) {
        if (amount <= 0 || resource.isEmpty()) {
            return 0;
        }
        // The simulated fill reports how much the handler would take now without changing it;
        // fills already queued in this transaction are simulated with it and then taken off.
        int queued = transaction.queued.getOrDefault(handler, 0);
        int accepted = Math.max(0, handler.fill(new FluidStack(resource.getFluid(),
                (int) Math.min((long) queued + amount, Integer.MAX_VALUE)),
                IFluidHandler.FluidAction.SIMULATE) - queued);
        if (accepted > 0) {
            transaction.queued.put(handler, queued + accepted);
            // The real fill is queued with the simulated amount and runs only on commit, so
            // closing the transaction without committing leaves the tank untouched.
            transaction.onCommit(() -> handler.fill(new FluidStack(resource.getFluid(), accepted),
                    IFluidHandler.FluidAction.EXECUTE));
        }
        return accepted;
    }
}
