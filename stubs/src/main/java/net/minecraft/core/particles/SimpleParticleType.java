// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.particles;

/** A particle kind without settings; it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
