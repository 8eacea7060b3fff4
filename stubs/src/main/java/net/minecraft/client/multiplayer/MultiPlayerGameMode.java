// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;

/** The client side of the game mode; an item's use and release, a slot click and a menu button go to the server, other
 *  actions are not sent anywhere. */
public class MultiPlayerGameMode {
    private GameType gameType;

    public MultiPlayerGameMode(GameType gameType) {
        this.gameType = gameType;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    /** The player's game mode, as the server tells it: the local player gets its abilities. */
    public void setLocalMode(GameType gameType) {
        this.gameType = gameType;
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) gameType.updatePlayerAbilities(player.getAbilities());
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

    /** Uses the item in the hand inside a block prediction of the player's level and sends the use, under the
     *  prediction's sequence number, to the server. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (!(player.level() instanceof ClientLevel level)) return InteractionResult.PASS;
        try (BlockStatePredictionHandler prediction = level.getBlockStatePredictionHandler().startPredicting()) {
            InteractionResult result = player.getItemInHand(hand).getItem().use(level, player, hand);
            var connection = net.minecraft.client.Minecraft.getInstance().getConnection();
            if (connection != null) {
                connection.send(new ServerboundUseItemPacket(hand, prediction.currentSequence(), player.getYRot(), player.getXRot()));
            }
            return result;
        }
    }

    /** A slot click on the open menu: the client's menu takes it and the click goes to the server. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ContainerInput input, Player player) {
        if (containerId != player.containerMenu.containerId) return;
        player.containerMenu.clicked(slotId, button, input, player);
        var connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new ServerboundContainerClickPacket(containerId, slotId, button, input));
    }

    /** Lets go of the item in use: the server is told, then the player releases it. */
    public void releaseUsingItem(Player player) {
        var connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null) {
            connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM, BlockPos.ZERO, Direction.DOWN, 0));
        }
        player.releaseUsingItem();
    }

    /** A click on a button of the open menu's screen goes to the server. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        var connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    public void handleCreativeModeItemAdd(net.minecraft.world.item.ItemStack stack, int slot) {
    }
}
