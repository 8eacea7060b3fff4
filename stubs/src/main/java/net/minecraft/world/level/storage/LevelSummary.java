// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/** What the world list shows of a saved world. */
public class LevelSummary {
    private final String levelName;
    private final GameType gameMode;
    private final Component worldVersionName;
    private final Component info;

    public LevelSummary(String levelName, GameType gameMode, Component worldVersionName, Component info) {
        this.levelName = levelName;
        this.gameMode = gameMode;
        this.worldVersionName = worldVersionName;
        this.info = info;
    }

    public String getLevelName() { return levelName; }

    public GameType getGameMode() { return gameMode; }

    public Component getWorldVersionName() { return worldVersionName; }

    public Component getInfo() { return info; }
}
