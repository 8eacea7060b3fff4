package de.calsator.neofab.neoforge.client;

public interface IItemDecorator {
}
