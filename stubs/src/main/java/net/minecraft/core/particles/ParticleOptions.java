// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.particles;

/** A particle to show (added by the world stand-in, issue 9, for Level.addParticle; keep the owner's). */
public interface ParticleOptions {
}
