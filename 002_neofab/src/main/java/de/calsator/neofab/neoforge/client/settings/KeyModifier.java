package de.calsator.neofab.neoforge.client.settings;

public class KeyModifier {
}
