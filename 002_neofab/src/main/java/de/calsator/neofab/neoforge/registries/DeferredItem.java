package de.calsator.neofab.neoforge.registries;

public class DeferredItem<T> {
}
