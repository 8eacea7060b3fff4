package de.calsator.neofab.neoforge.common.util;

public class FakePlayer {
}
