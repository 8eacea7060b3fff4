package de.calsator.neofab;

public class Netz {
}
