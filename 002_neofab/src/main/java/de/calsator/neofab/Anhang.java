package de.calsator.neofab;

public class Anhang {
}
