package de.calsator.neofab.neoforge.client.model.standalone;

public class StandaloneModelLoader {
}
