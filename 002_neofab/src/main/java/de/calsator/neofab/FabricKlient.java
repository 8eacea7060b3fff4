package de.calsator.neofab;

public class FabricKlient {
}
