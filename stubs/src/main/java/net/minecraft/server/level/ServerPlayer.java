// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;

/** A player on the server: its connection, game mode, server and what the server sent it. */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    public boolean wonGame;
    private final MinecraftServer server;
    private final GameProfile gameProfile;
    private final ClientInformation clientInformation;
    private final ServerRecipeBook recipeBook;
    private final List<Component> systemMessages = new ArrayList<>();
    private Input lastClientInput = Input.EMPTY;
    private Vec3 lastClientMoveIntent = Vec3.ZERO;
    private boolean disconnected;
    private long lastActionTime;

    /** For subclasses without a server of their own (NeoForge's FakePlayer). */
    protected ServerPlayer() {
        this(null, null, new GameProfile(new java.util.UUID(0L, 0L), "[Minecraft]"), ClientInformation.createDefault());
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(level);
        this.server = server;
        this.gameProfile = gameProfile;
        if (gameProfile.id() != null) setUUID(gameProfile.id());
        this.clientInformation = clientInformation;
        this.gameMode = server != null && server.isDemo() ? new DemoMode(this) : new ServerPlayerGameMode(this);
        this.recipeBook = new ServerRecipeBook();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public NameAndId nameAndId() {
        return new NameAndId(gameProfile);
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    /** Whether the game mode forbids acting on the block; the stand-in forbids nothing. */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        return false;
    }

    public ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
    }

    public Vec3 getLastClientMoveIntent() {
        return lastClientMoveIntent;
    }

    public void setLastClientMoveIntent(Vec3 intent) {
        this.lastClientMoveIntent = intent;
    }

    public void resetLastActionTime() {
        lastActionTime = System.currentTimeMillis();
    }

    public long getLastActionTime() {
        return lastActionTime;
    }

    @Override
    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    /** An action-bar message goes to the same list. */
    @Override
    public void sendSystemMessage(Component message, boolean overlay) {
        systemMessages.add(message);
    }

    /** The recipes awarded go into the player's recipe book. */
    @Override
    public int awardRecipes(java.util.Collection<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes) {
        recipes.forEach(recipe -> recipeBook.add(recipe.id()));
        return recipes.size();
    }

    /** The system messages the server sent this player. */
    public List<Component> systemMessages() {
        return systemMessages;
    }

    /** The game's death of a player (death message, drops, statistics), which NeoFab's rewrite
     *  lets NeoForge's death hook precede; nothing here. */
    @Override
    public void die(DamageSource source) {
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + gameProfile.name() + "]";
    }
}
