package de.calsator.neofab.neoforge.common.loot;

public class LootModifier {
}
