package de.calsator.neofab.neoforge.common.crafting;

public class SizedIngredient {
}
