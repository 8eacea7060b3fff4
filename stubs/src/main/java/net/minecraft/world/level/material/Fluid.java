// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.material;

/** A fluid kind. */
public class Fluid {
    private final String name;
    private final FluidState defaultState;

    Fluid(String name, boolean source) {
        this.name = name;
        this.defaultState = new FluidState(this, source);
    }

    public FluidState defaultFluidState() { return defaultState; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
