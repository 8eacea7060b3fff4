// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.particles;

/** The particle kinds used. */
public final class ParticleTypes {
    public static final SimpleParticleType SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType WHITE_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType(true);
    public static final SimpleParticleType LAVA = new SimpleParticleType(false);
    public static final SimpleParticleType BUBBLE_POP = new SimpleParticleType(false);
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>(false);
    public static final ParticleType<BlockParticleOption> FALLING_DUST = new ParticleType<>(false);
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false);

    private ParticleTypes() {
    }
}
