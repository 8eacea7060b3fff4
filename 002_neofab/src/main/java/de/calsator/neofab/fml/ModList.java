package de.calsator.neofab.fml;

public class ModList {
}
