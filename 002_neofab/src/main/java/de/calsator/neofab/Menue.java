package de.calsator.neofab;

public class Menue {
}
