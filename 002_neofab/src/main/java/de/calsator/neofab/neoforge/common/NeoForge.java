package de.calsator.neofab.neoforge.common;

public class NeoForge {
}
