package de.calsator.neofab.neoforge.common.extensions;

public class IMenuTypeExtension {
}
