// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** The sounds a block makes; the stand-in's sound types carry no hit sounds, and a place sound where it has one. */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, null, SoundEvents.STONE_PLACE);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, null, SoundEvents.METAL_PLACE);
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F, null, null);

    private final float volume;
    private final float pitch;
    private final SoundEvent hitSound;
    private final SoundEvent placeSound;

    public SoundType(float volume, float pitch, SoundEvent hitSound, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.hitSound = hitSound;
        this.placeSound = placeSound;
    }

    public SoundEvent getPlaceSound() { return placeSound; }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getHitSound() { return hitSound; }
}
