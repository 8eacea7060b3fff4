package de.calsator.neofab;

public class DatenKarten {
}
