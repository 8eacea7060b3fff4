// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.jspecify.annotations.Nullable;

public class CreateWorldScreen extends Screen {
    private final @Nullable Runnable onClose;
    private final TabManager tabManager = new TabManager();

    private CreateWorldScreen(Minecraft minecraft, @Nullable Runnable onClose) {
        super(Component.empty());
        this.onClose = onClose;
    }

    public static void openFresh(Minecraft minecraft, @Nullable Runnable onClose) {
        minecraft.gui.setScreen(new CreateWorldScreen(minecraft, onClose));
    }

    /** The footer's create and cancel buttons, side by side at the bottom (the stand-in builds no tabs). */
    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"), button -> onCreate())
                .bounds(width / 2 - 154, height - 27, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 + 4, height - 27, 150, 20).build());
    }

    /** The create button: the world is made. */
    public void onCreate() {
        createNewWorld();
    }

    /** Makes the new world's folder; the stand-in builds no world in it and lets its access go. */
    private void createNewWorld() {
        Optional<LevelStorageSource.LevelStorageAccess> access = createNewWorldDirectory(minecraft, "New World", null);
        try {
            if (access.isPresent()) access.get().close();
        } catch (IOException fehler) {
            throw new UncheckedIOException(fehler);
        }
    }

    /** A new folder under the game's {@code saves/} named after the world (numbered while the name is taken). */
    private static Optional<LevelStorageSource.LevelStorageAccess> createNewWorldDirectory(Minecraft minecraft,
            String folder, @Nullable Path tempDataPackDir) {
        Path saves = Path.of("saves");
        Path directory = saves.resolve(folder);
        for (int n = 1; Files.exists(directory); n++) directory = saves.resolve(folder + " (" + n + ")");
        try {
            Files.createDirectories(directory);
        } catch (IOException fehler) {
            return Optional.empty();
        }
        return Optional.of(new LevelStorageSource.LevelStorageAccess(directory));
    }

    /** Lays the tabs and footer out again for the size; the widgets stay (the stand-in has no layout to move). */
    @Override
    public void repositionElements() {
    }

    @Override
    public void onClose() {
        if (onClose != null) {
            onClose.run();
        } else {
            super.onClose();
        }
    }
}
