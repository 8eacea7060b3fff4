// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The game client: one instance holding the player, level, screen, options and the managers the
 * program asks for. Tasks handed to it run at once on the calling thread; nothing is drawn.
 */
public class Minecraft implements Executor {
    private static @Nullable Minecraft instance;
    private final Thread gameThread = Thread.currentThread();
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable HitResult hitResult;
    public @Nullable Screen screen;
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = EntityModelSet.EMPTY;
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final DeltaTracker deltaTracker = DeltaTracker.ONE;
    private @Nullable ResourceManager resourceManager = ResourceManager.EMPTY;
    private boolean paused;
    private boolean windowActive = true;
    private boolean localServer;
    /** Set by the integrated server as it is made, as the game's client keeps the server it starts. */
    public net.minecraft.client.server.@Nullable IntegratedServer singleplayerServer;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    /** Closes the current screen and opens the given one at the window size. */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null && this.screen != screen) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void setScreenAndShow(@Nullable Screen screen) {
        setScreen(screen);
    }

    /** The connection of the player this client controls; none without a player. */
    public @Nullable ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** One client tick: Fabric's tick callbacks around the open screen's tick, or with no screen open the key mappings' handling,
     *  then the player's input, the level's tick (its time) and the tick's end sent to the server. */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (screen != null) screen.tick();
        if (screen == null && player != null) handleKeybinds();
        if (player != null) player.tickInput();
        if (level != null) level.tick(() -> true);
        if (player != null) player.connection.send(ServerboundClientTickEndPacket.INSTANCE);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Each click of a hotbar slot key selects its slot, and a changed selection goes to the server. While the player
     *  uses an item, the use key let go releases it (the clicks of attack and use are dropped); else
     *  each click of the attack and use keys acts. Each click of pick acts; a held attack key goes on attacking. */
    private void handleKeybinds() {
        for (int slot = 0; slot < options.keyHotbarSlots.length; slot++) {
            while (options.keyHotbarSlots[slot].consumeClick()) {
                if (player.getInventory().getSelectedSlot() == slot) continue;
                player.getInventory().setSelectedSlot(slot);
                player.connection.send(new ServerboundSetCarriedItemPacket(slot));
            }
        }
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown() && gameMode != null) gameMode.releaseUsingItem(player);
            while (options.keyAttack.consumeClick()) ;
            while (options.keyUse.consumeClick()) ;
        } else {
            while (options.keyAttack.consumeClick()) startAttack();
            while (options.keyUse.consumeClick()) startUseItem();
        }
        while (options.keyPickItem.consumeClick()) pickBlockOrEntity();
        continueAttack(options.keyAttack.isDown());
    }

    /** The attack swings the main hand (the stand-in hits and mines nothing). */
    private boolean startAttack() {
        if (player == null) return false;
        player.swing(InteractionHand.MAIN_HAND);
        return false;
    }

    /** A held attack key goes on mining the block aimed at; the stand-in mines nothing. */
    private void continueAttack(boolean leftClick) {
    }

    /** The use key uses the item in a hand through the game mode, main hand first: the first use that succeeds
     *  ends it, and one the client swings for swings that hand. */
    private void startUseItem() {
        if (player == null || gameMode == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            if (!player.getItemInHand(hand).isEmpty()
                    && gameMode.useItem(player, hand) instanceof InteractionResult.Success success) {
                if (success.swingSource() == InteractionResult.SwingSource.CLIENT) player.swing(hand);
                return;
            }
        }
    }

    /** The pick key picks the block or entity aimed at; the stand-in picks nothing. */
    private void pickBlockOrEntity() {
    }

    /** The first resource load finished; the stand-in loads no resources. */
    private void onResourceLoadFinished(@Nullable GameLoadCookie cookie) {
    }

    /** Reloads the resource packs; the stand-in has none, so the reload is done at once. */
    private CompletableFuture<Void> reloadResourcePacks(boolean recovery, @Nullable GameLoadCookie cookie) {
        return CompletableFuture.completedFuture(null);
    }

    /** What the game's first load hands on once it finished. */
    public record GameLoadCookie() {
    }

    /** Whether a left or right shift key is held down on the window. */
    public boolean hasShiftDown() {
        return InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public @Nullable ResourceManager getResourceManager() {
        return resourceManager;
    }

    public Function<Identifier, TextureAtlasSprite> getTextureAtlas(Identifier atlas) {
        return sprite -> new TextureAtlasSprite(atlas, sprite);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public boolean isLocalServer() {
        return localServer;
    }

    /** The server this client runs for its own world (the last one started), or null. */
    public net.minecraft.client.server.@Nullable IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

}
