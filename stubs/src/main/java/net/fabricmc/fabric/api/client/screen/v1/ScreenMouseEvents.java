// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/** Mouse input on one screen; an allow event lets the input through only if every callback allows it. */
public final class ScreenMouseEvents {
    private static final Map<Screen, PerScreen> PER_SCREEN = Collections.synchronizedMap(new WeakHashMap<>());

    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return of(screen).allowMouseClick;
    }

    public static Event<AfterMouseClick> afterMouseClick(Screen screen) {
        return of(screen).afterMouseClick;
    }

    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return of(screen).allowMouseRelease;
    }

    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return of(screen).allowMouseScroll;
    }

    /**
     * Events stay with the screen object as long as it lives and are not reset when it is
     * initialized again, unlike Fabric API, which renews a screen's events at each init.
     */
    private static PerScreen of(Screen screen) {
        return PER_SCREEN.computeIfAbsent(screen, key -> new PerScreen());
    }

    private static final class PerScreen {
        final Event<AllowMouseClick> allowMouseClick = EventFactory.createArrayBacked(AllowMouseClick.class, callbacks -> (screen, click) -> {
            for (var c : callbacks) if (!c.allowMouseClick(screen, click)) return false;
            return true;
        });
        final Event<AfterMouseClick> afterMouseClick = EventFactory.createArrayBacked(AfterMouseClick.class, callbacks -> (screen, click, consumed) -> {
            boolean result = consumed;
            for (var c : callbacks) result = c.afterMouseClick(screen, click, result);
            return result;
        });
        final Event<AllowMouseRelease> allowMouseRelease = EventFactory.createArrayBacked(AllowMouseRelease.class, callbacks -> (screen, click) -> {
            for (var c : callbacks) if (!c.allowMouseRelease(screen, click)) return false;
            return true;
        });
        final Event<AllowMouseScroll> allowMouseScroll = EventFactory.createArrayBacked(AllowMouseScroll.class,
                callbacks -> (screen, mouseX, mouseY, horizontal, vertical) -> {
                    for (var c : callbacks) if (!c.allowMouseScroll(screen, mouseX, mouseY, horizontal, vertical)) return false;
                    return true;
                });
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent click);
    }

    @FunctionalInterface
    public interface AfterMouseClick {
        boolean afterMouseClick(Screen screen, MouseButtonEvent click, boolean consumed);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(Screen screen, MouseButtonEvent click);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
