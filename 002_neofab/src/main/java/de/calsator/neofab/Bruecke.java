package de.calsator.neofab;

public class Bruecke {
}
