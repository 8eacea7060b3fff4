package de.calsator.neofab.fml;

public class InterModComms {
}
