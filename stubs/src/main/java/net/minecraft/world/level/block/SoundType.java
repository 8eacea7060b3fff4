// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes; the stand-in's sound types carry no sound events. */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, null);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, null);
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F, null);

    private final float volume;
    private final float pitch;
    private final SoundEvent hitSound;

    public SoundType(float volume, float pitch, SoundEvent hitSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.hitSound = hitSound;
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getHitSound() { return hitSound; }
}
