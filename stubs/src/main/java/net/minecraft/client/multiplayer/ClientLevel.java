// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The level the client shows; its entities and players are the level's own. */
public class ClientLevel extends Level {
    private final BlockStatePredictionHandler blockStatePredictionHandler = new BlockStatePredictionHandler();
    private final ClientLevelData levelData = new ClientLevelData();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Takes an entity the server announced into the level. */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    /** One client level tick: its game time moves on (the client's entities are not ticked here). */
    @Override
    public void tick(java.util.function.BooleanSupplier haveTime) {
        setGameTime(getGameTime() + 1);
    }

    public ClientLevelData getLevelData() {
        return levelData;
    }

    /** Hands the sound to the client's sound manager. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch,
                SoundInstance.createUnseededRandom(), x, y, z));
    }

    BlockStatePredictionHandler getBlockStatePredictionHandler() {
        return blockStatePredictionHandler;
    }

    /** What the client knows of the level's settings. */
    public static class ClientLevelData implements net.minecraft.world.level.storage.LevelData {
        private boolean hardcore;

        @Override
        public boolean isHardcore() {
            return hardcore;
        }

    }
}
