// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.ValueInput;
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

    /** The player's own saved values; the stand-in keeps none. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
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

    /**
     * Where this player respawns (the respawn path asks this); the stand-in keeps no bed or
     * respawn anchor, so it is the origin of the player's level.
     */
    public net.minecraft.world.level.portal.TeleportTransition findRespawnPositionAndUseSpawnBlock(
            boolean useCharge, net.minecraft.world.level.portal.TeleportTransition.PostTeleportTransition post) {
        return new net.minecraft.world.level.portal.TeleportTransition(level(), Vec3.ZERO, Vec3.ZERO, 0.0F, 0.0F, post);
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

    /** Changes the player's game mode; a change is told to its client (the game event packet). */
    public boolean setGameMode(GameType gameType) {
        if (!gameMode.changeGameModeForPlayer(gameType)) return false;
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundGameEventPacket(
                    net.minecraft.network.protocol.game.ClientboundGameEventPacket.CHANGE_GAME_MODE, gameType.getId()));
        }
        return true;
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

    /** The game's death of a player, which NeoFab's rewrite lets NeoForge's death hook precede: the client is told
     *  (the combat-kill packet; the stand-in makes no death message, drops or statistics). */
    @Override
    public void die(DamageSource source) {
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket(getId(), Component.empty()));
        }
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    /** A stack the player drops: an item entity at the player's eyes in its level (the throw's motion is not stood in). */
    public net.minecraft.world.entity.item.ItemEntity drop(net.minecraft.world.item.ItemStack stack, boolean throwRandomly,
                                                         boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        var item = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDefaultPickUpDelay();
        level().addFreshEntity(item);
        return item;
    }

    /** The game's server player checks (invulnerability, PvP) come first; the stand-in has none, the hurt is the player's. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }

    /** A menu still open is closed first; the menu opens as the player's, and its client is told to open its screen (type,
     *  container id and title), then what the menu holds. */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        java.util.OptionalInt containerId = super.openMenu(provider);
        if (containerId.isPresent()) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(containerId.getAsInt(),
                    containerMenu.getType(), provider.getDisplayName()));
            initMenu(containerMenu);
        }
        return containerId;
    }

    /** What the player's menus hold goes to its client: all of it now, then what changes. */
    private final net.minecraft.world.inventory.ContainerSynchronizer containerSynchronizer =
            new net.minecraft.world.inventory.ContainerSynchronizer() {
        @Override
        public void sendInitialData(net.minecraft.world.inventory.AbstractContainerMenu menu,
                java.util.List<net.minecraft.world.item.ItemStack> items, net.minecraft.world.item.ItemStack carried) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket(menu.containerId,
                    menu.incrementStateId(), items, carried));
        }

        @Override
        public void sendSlotChange(net.minecraft.world.inventory.AbstractContainerMenu menu, int slot,
                net.minecraft.world.item.ItemStack stack) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket(menu.containerId,
                    menu.incrementStateId(), slot, stack));
        }

        @Override
        public void sendCarriedChange(net.minecraft.world.inventory.AbstractContainerMenu menu,
                net.minecraft.world.item.ItemStack stack) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket(stack));
        }

        @Override
        public void sendDataChange(net.minecraft.world.inventory.AbstractContainerMenu menu, int id, int value) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket(menu.containerId, id, value));
        }
    };

    private void initMenu(net.minecraft.world.inventory.AbstractContainerMenu menu) {
        menu.setSynchronizer(containerSynchronizer);
    }

    /** The player's own inventory menu goes to its client (when it joins or respawns). */
    public void initInventoryMenu() {
        initMenu(inventoryMenu);
    }

    /** The health, food level and saturation last sent to the client (none before the first tick). */
    private net.minecraft.network.protocol.game.ClientboundSetHealthPacket lastSentHealth;

    /** A server player's tick: a living player that is no spectator touches the entities its box, grown by 1 across
     *  and 0.5 up and down, overlaps; an open menu no longer valid is closed; then its client is sent what changed in
     *  its open menu, its health, food level and saturation when one changed since they were last sent, and its changed syncable attributes. */
    @Override
    public void tick() {
        super.tick();
        if (isAlive() && !isSpectator()) {
            for (var entity : level().getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                    getBoundingBox().inflate(1.0, 0.5, 1.0), entity -> entity != this && !entity.isRemoved())) {
                entity.playerTouch(this);
            }
        }
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
        var health = new net.minecraft.network.protocol.game.ClientboundSetHealthPacket(getHealth(),
                getFoodData().getFoodLevel(), getFoodData().getSaturationLevel());
        if (connection != null && !health.equals(lastSentHealth)) connection.send(lastSentHealth = health);
        if (connection != null) sendChangedAttributes();
    }

    /** Each syncable attribute's base value and modifiers last sent to the client. */
    private final java.util.Map<net.minecraft.core.Holder<?>, ClientboundUpdateAttributesPacket.AttributeSnapshot> lastSentAttributes = new java.util.HashMap<>();

    /** The syncable attributes whose base value or modifiers changed since they were last sent go to the client. */
    private void sendChangedAttributes() {
        var changed = new ArrayList<ClientboundUpdateAttributesPacket.AttributeSnapshot>();
        for (var instance : attributes.values()) {
            if (!instance.getAttribute().value().isClientSyncable()) continue;
            var snapshot = new ClientboundUpdateAttributesPacket.AttributeSnapshot(instance);
            if (!snapshot.equals(lastSentAttributes.put(instance.getAttribute(), snapshot))) changed.add(snapshot);
        }
        if (!changed.isEmpty()) connection.send(new ClientboundUpdateAttributesPacket(getId(), changed));
    }

    /** An effect added to the player is told its client. */
    @Override
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect, net.minecraft.world.entity.Entity source) {
        if (!super.addEffect(effect, source)) return false;
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(getId(), effect));
        return true;
    }

    /** An effect taken off the player is told its client. */
    @Override
    public boolean removeEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        if (!super.removeEffect(effect)) return false;
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket(getId(), effect));
        return true;
    }

    /** Closing on the server: its client is told (the close packet with the container id), then the open menu is put away. */
    @Override
    public void closeContainer() {
        connection.send(new net.minecraft.network.protocol.game.ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** The open menu is removed (it hands the player back what it holds) and the player's own inventory menu is the open one again. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    /**
     * The new player of a respawn takes over from the one it replaces: its inventory and experience when it did not
     * die (the end portal's return) or the keepInventory rule holds; Fabric fires COPY_FROM at its end (the game's
     * other copying is not stood in).
     */
    public void restoreFrom(ServerPlayer oldPlayer, boolean restoreAll) {
        if (restoreAll || level().getGameRules().get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY)) {
            for (int slot = 0; slot < getInventory().getContainerSize(); slot++) getInventory().setItem(slot, oldPlayer.getInventory().getItem(slot));
            getInventory().setSelectedSlot(oldPlayer.getInventory().getSelectedSlot());
            experienceLevel = oldPlayer.experienceLevel;
            experienceProgress = oldPlayer.experienceProgress;
            totalExperience = oldPlayer.totalExperience;
        }
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(oldPlayer, this, restoreAll);
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + gameProfile.name() + "]";
    }
}
