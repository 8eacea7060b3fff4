// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.concurrent.Executor;
import java.util.function.Function;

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
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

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

}
