package de.calsator.neofab.neoforge.client.model;

public class UnbakedModelLoader<T> {
}
