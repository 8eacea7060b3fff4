// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
