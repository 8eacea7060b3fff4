package de.calsator.neofab.fml.config;

public class ModConfig {
}
