package de.calsator.neofab.zusatz;

public class ZusatzK {
}
