// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.particles;

/** A colored dust particle. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
