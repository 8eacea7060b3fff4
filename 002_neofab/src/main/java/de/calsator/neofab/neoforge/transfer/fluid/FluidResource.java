package de.calsator.neofab.neoforge.transfer.fluid;

public class FluidResource {
}
