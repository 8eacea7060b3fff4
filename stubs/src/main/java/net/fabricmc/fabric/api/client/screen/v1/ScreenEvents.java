// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Screen lifecycle: before and after a screen's init (global), and per screen its drawing phases
 * and its removal. The per-screen events belong to one screen object and are kept with it.
 */
public final class ScreenEvents {
    private static final Map<Screen, PerScreen> PER_SCREEN = Collections.synchronizedMap(new WeakHashMap<>());

    private ScreenEvents() {
    }

    public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class,
            callbacks -> (client, screen, width, height) -> { for (var c : callbacks) c.beforeInit(client, screen, width, height); });
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            callbacks -> (client, screen, width, height) -> { for (var c : callbacks) c.afterInit(client, screen, width, height); });

    public static Event<BeforeExtract> beforeExtract(Screen screen) {
        return of(screen).beforeExtract;
    }

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return of(screen).afterExtract;
    }

    public static Event<AfterBackground> afterBackground(Screen screen) {
        return of(screen).afterBackground;
    }

    public static Event<AfterForeground> afterForeground(Screen screen) {
        return of(screen).afterForeground;
    }

    public static Event<Remove> remove(Screen screen) {
        return of(screen).remove;
    }

    /**
     * A screen's events are made on first request and stay with that screen object as long as it
     * lives, never reset by a later init, unlike Fabric API, which makes them anew at each init of
     * the screen.
     */
    private static PerScreen of(Screen screen) {
        return PER_SCREEN.computeIfAbsent(screen, key -> new PerScreen());
    }

    private static final class PerScreen {
        final Event<BeforeExtract> beforeExtract = EventFactory.createArrayBacked(BeforeExtract.class,
                callbacks -> (screen, graphics, mouseX, mouseY, delta) -> { for (var c : callbacks) c.beforeExtract(screen, graphics, mouseX, mouseY, delta); });
        final Event<AfterExtract> afterExtract = EventFactory.createArrayBacked(AfterExtract.class,
                callbacks -> (screen, graphics, mouseX, mouseY, delta) -> { for (var c : callbacks) c.afterExtract(screen, graphics, mouseX, mouseY, delta); });
        final Event<AfterBackground> afterBackground = EventFactory.createArrayBacked(AfterBackground.class,
                callbacks -> (screen, graphics, mouseX, mouseY, delta) -> { for (var c : callbacks) c.afterBackground(screen, graphics, mouseX, mouseY, delta); });
        final Event<AfterForeground> afterForeground = EventFactory.createArrayBacked(AfterForeground.class,
                callbacks -> (screen, graphics, mouseX, mouseY, delta) -> { for (var c : callbacks) c.afterForeground(screen, graphics, mouseX, mouseY, delta); });
        final Event<Remove> remove = EventFactory.createArrayBacked(Remove.class,
                callbacks -> screen -> { for (var c : callbacks) c.onRemove(screen); });
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeExtract {
        void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterBackground {
        void afterBackground(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterForeground {
        void afterForeground(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(Screen screen);
    }
}
