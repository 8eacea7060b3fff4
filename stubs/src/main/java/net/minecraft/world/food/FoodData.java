// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.food;

/** A player's hunger: food level and saturation. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = saturation;
    }

    public boolean hasEnoughFood() {
        return foodLevel > 6;
    }
}
