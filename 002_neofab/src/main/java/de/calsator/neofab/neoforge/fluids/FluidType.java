package de.calsator.neofab.neoforge.fluids;

public class FluidType {
}
