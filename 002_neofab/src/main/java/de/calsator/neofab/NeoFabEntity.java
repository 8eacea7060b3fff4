package de.calsator.neofab;

public class NeoFabEntity {
}
