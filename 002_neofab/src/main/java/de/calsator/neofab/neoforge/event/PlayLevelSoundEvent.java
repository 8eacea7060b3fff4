/*
 * Lets listeners see a sound about to play in a level, either at an entity or at a fixed position,
 * and change its volume or cancel it. Level, sound, source and pitch are fixed at construction;
 * only the volume has a setter. The two subclasses differ only in where the sound is anchored, and
 * AtEntity takes the level from the entity itself.
 */
package de.calsator.neofab.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Ein Geräusch wird in einer Welt abgespielt; Klang, Lautstärke und Tonhöhe lassen sich ändern,
 *  abgebrochen erklingt nichts. */
public abstract class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final float pitch;
    /**
     * Starts as the caller's volume, so getNewVolume returns the original value when no listener
     * calls setNewVolume.
     */
    private float newVolume;

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.newVolume = volume;
        this.pitch = pitch;
    }

    public Level getLevel() {
        return level;
    }

    public Holder<SoundEvent> getSound() {
        return sound;
    }

    public SoundSource getSource() {
        return source;
    }

    public float getPitch() {
        return pitch;
    }

    public float getNewVolume() {
        return newVolume;
    }

    public void setNewVolume(float newVolume) {
        this.newVolume = newVolume;
    }

    /** An einer Entität. */
    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            // The level comes from entity.level(), so the event reports the world the entity is in
            // at construction time.
            super(entity.level(), sound, source, volume, pitch);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    /** An einer Stelle. */
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(level, sound, source, volume, pitch);
            this.position = position;
        }

        public Vec3 getPosition() {
            return position;
        }
    }
}
