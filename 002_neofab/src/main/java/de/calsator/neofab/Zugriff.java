package de.calsator.neofab;

public class Zugriff {
}
