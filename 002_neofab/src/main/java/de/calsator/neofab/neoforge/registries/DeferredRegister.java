package de.calsator.neofab.neoforge.registries;

public class DeferredRegister<T> {
}
