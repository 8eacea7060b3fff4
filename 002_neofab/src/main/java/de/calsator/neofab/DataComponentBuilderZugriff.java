package de.calsator.neofab;

public class DataComponentBuilderZugriff {
}
