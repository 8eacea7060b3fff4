package de.calsator.neofab;

public class Ref {
}
