package de.calsator.neofab.neoforge.fluids.capability;

public class IFluidHandler {
}
