package de.calsator.neofab.neoforge.resource;

public class ListenerKey<T> {
}
