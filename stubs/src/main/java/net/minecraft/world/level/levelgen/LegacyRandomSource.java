// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;

/** The plain seeded random source. */
public class LegacyRandomSource implements RandomSource {
    private final Random random;

    public LegacyRandomSource(long seed) {
        this.random = new Random(seed);
    }

    @Override
    public int nextInt() { return random.nextInt(); }

    @Override
    public int nextInt(int bound) { return random.nextInt(bound); }

    @Override
    public long nextLong() { return random.nextLong(); }

    @Override
    public boolean nextBoolean() { return random.nextBoolean(); }

    @Override
    public float nextFloat() { return random.nextFloat(); }

    @Override
    public double nextDouble() { return random.nextDouble(); }

    @Override
    public double nextGaussian() { return random.nextGaussian(); }
}
