package de.calsator.neofab;

public class HolderReferenceZugriff {
}
