package de.calsator.neofab.neoforge.client.gui;

public class ConfigurationScreen {
}
