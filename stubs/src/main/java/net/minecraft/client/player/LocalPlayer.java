// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.player;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.TickThrottler;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.player.Input;

import org.jspecify.annotations.Nullable;

/** The player this client controls, with its connection. */
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();
    private final TickThrottler dropSpamThrottler = new TickThrottler(20, 1280);
    private final PermissionSet permissions = PermissionSet.NO_PERMISSIONS;
    private Input lastSentInput = Input.EMPTY;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** The player's input on each client tick: it holds its shift key while the sneak key is down, and a changed
     *  input goes to the server (the stand-in's only input key is shift). */
    public void tickInput() {
        setShiftKeyDown(minecraft.options.keyShift.isDown());
        Input input = new Input(false, false, false, false, false, isShiftKeyDown(), false);
        if (!input.equals(lastSentInput)) connection.send(new ServerboundPlayerInputPacket(input));
        lastSentInput = input;
    }

    /** The player swings the hand and tells the server. */
    @Override
    public void swing(InteractionHand hand) {
        super.swing(hand);
        connection.send(new ServerboundSwingPacket(hand));
    }

    /** The client's own start and stop of an item use; the game also keeps them for its input handling. */
    @Override
    public void startUsingItem(InteractionHand hand) {
        super.startUsingItem(hand);
    }

    @Override
    public void stopUsingItem() {
        super.stopUsingItem();
    }

    /** A system message to this player is shown in the chat. */
    @Override
    public void sendSystemMessage(Component message) {
        minecraft.gui.getChat().addClientSystemMessage(message);
    }

    /** Closing the open menu: the server is told, then the client puts it away and closes its screen. */
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    /** Asks the server to respawn the player. */
    public void respawn() {
        connection.send(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public TickThrottler getDropSpamThrottler() {
        return dropSpamThrottler;
    }

    /** The vehicle the player can make jump; the stand-in player rides nothing. */
    public @Nullable PlayerRideableJumping jumpableVehicle() {
        return null;
    }

    /** What the server lets this player do; the stand-in player has no operator rights. */
    public PermissionSet permissions() {
        return permissions;
    }

    public boolean mayFly() {
        return getAbilities().mayfly;
    }
}
