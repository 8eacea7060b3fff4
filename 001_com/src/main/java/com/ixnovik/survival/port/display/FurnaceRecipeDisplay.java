/*
 * Cooking display whose codec writes ingredient, fuel, duration and experience, then result and
 * station.
 */
package com.ixnovik.survival.port.display;

public record FurnaceRecipeDisplay(SlotDisplay ingredient, SlotDisplay fuel, SlotDisplay result,
        SlotDisplay craftingStation, int duration, float experience) implements RecipeDisplay {
}
