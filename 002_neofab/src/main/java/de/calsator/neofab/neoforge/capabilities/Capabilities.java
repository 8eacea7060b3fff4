package de.calsator.neofab.neoforge.capabilities;

public class Capabilities {
}
