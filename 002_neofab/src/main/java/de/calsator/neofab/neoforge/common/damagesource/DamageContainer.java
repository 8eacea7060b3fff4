package de.calsator.neofab.neoforge.common.damagesource;

public class DamageContainer {
}
