// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;

/** Keeps the sounds the program starts until they are stopped; nothing is heard. */
public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();

    public void play(SoundInstance sound) {
        active.add(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public void stop(@Nullable Identifier sound, @Nullable SoundSource source) {
        active.removeIf(instance -> source == null || instance.getSource() == source);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

}
