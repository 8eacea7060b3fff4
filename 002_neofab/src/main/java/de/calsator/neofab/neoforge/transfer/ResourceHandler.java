package de.calsator.neofab.neoforge.transfer;

public class ResourceHandler<T> {
}
