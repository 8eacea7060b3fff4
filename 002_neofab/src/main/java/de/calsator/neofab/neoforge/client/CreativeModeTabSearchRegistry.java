package de.calsator.neofab.neoforge.client;

public class CreativeModeTabSearchRegistry {
}
