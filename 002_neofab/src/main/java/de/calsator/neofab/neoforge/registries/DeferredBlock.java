package de.calsator.neofab.neoforge.registries;

public class DeferredBlock<T> {
}
