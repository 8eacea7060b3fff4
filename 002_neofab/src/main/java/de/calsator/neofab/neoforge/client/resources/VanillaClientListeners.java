package de.calsator.neofab.neoforge.client.resources;

public class VanillaClientListeners {
}
