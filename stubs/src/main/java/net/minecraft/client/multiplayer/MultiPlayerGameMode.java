// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

/** The client side of the game mode; actions are not sent anywhere. */
public class MultiPlayerGameMode {
    private GameType gameType;

    public MultiPlayerGameMode(GameType gameType) {
        this.gameType = gameType;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    public boolean hasExperience() {
        return true;
    }

    public boolean canHurtPlayer() {
        return true;
    }

    public boolean isServerControlledInventory() {
        return false;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }

    public void handleCreativeModeItemAdd(net.minecraft.world.item.ItemStack stack, int slot) {
    }
}
