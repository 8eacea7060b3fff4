package de.calsator.neofab.api.distmarker;

public class Dist {
}
