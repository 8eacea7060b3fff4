package de.calsator.neofab.neoforge.registries;

public class DeferredHolder<T, U> {
}
