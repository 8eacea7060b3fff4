package de.calsator.neofab;

public class NeoFab {
}
