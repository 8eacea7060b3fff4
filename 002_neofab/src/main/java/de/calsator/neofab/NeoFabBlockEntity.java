package de.calsator.neofab;

public class NeoFabBlockEntity {
}
