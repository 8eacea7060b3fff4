// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected final @Nullable RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, @Nullable RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    public SoundEvent getSound() {
        return sound;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    /**
     * Volume and pitch are the raw fields here. Minecraft scales each one by a value sampled from
     * the sound it resolves for the instance.
     */
    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }
}
