// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes; the stand-in's sound types carry no sound events. */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, null, null, null, null, null);
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F, null, null, null, null, null);

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getBreakSound() { return breakSound; }

    public SoundEvent getStepSound() { return stepSound; }

    public SoundEvent getPlaceSound() { return placeSound; }

    public SoundEvent getHitSound() { return hitSound; }

    public SoundEvent getFallSound() { return fallSound; }
}
