// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.particles;

/** A particle to show, with its settings. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
