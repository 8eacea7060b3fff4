package de.calsator.neofab.fml;

public class LogicalSide {
}
