package de.calsator.neofab;

public class Neuladen {
}
