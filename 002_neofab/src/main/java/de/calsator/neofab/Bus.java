package de.calsator.neofab;

public class Bus {
}
