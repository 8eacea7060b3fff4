// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.biome;

/** A biome: its base temperature. */
public final class Biome {
    private final float baseTemperature;

    public Biome(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() { return baseTemperature; }
}
