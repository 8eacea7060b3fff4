// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Keyboard input on one screen; an allow event lets the input through only if every callback allows it. */
public final class ScreenKeyboardEvents {
    private static final Map<Screen, PerScreen> PER_SCREEN = Collections.synchronizedMap(new WeakHashMap<>());

    private ScreenKeyboardEvents() {
    }

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return of(screen).allowKeyPress;
    }

    public static Event<AfterKeyPress> afterKeyPress(Screen screen) {
        return of(screen).afterKeyPress;
    }

    public static Event<AllowKeyRelease> allowKeyRelease(Screen screen) {
        return of(screen).allowKeyRelease;
    }

    public static Event<AllowCharType> allowCharType(Screen screen) {
        return of(screen).allowCharType;
    }

    /**
     * Events stay with the screen object as long as it lives and are not reset when it is
     * initialized again, unlike Fabric API, which renews a screen's events at each init.
     */
    private static PerScreen of(Screen screen) {
        return PER_SCREEN.computeIfAbsent(screen, key -> new PerScreen());
    }

    private static final class PerScreen {
        final Event<AllowKeyPress> allowKeyPress = EventFactory.createArrayBacked(AllowKeyPress.class, callbacks -> (screen, key) -> {
            for (var c : callbacks) if (!c.allowKeyPress(screen, key)) return false;
            return true;
        });
        final Event<AfterKeyPress> afterKeyPress = EventFactory.createArrayBacked(AfterKeyPress.class,
                callbacks -> (screen, key) -> { for (var c : callbacks) c.afterKeyPress(screen, key); });
        final Event<AllowKeyRelease> allowKeyRelease = EventFactory.createArrayBacked(AllowKeyRelease.class, callbacks -> (screen, key) -> {
            for (var c : callbacks) if (!c.allowKeyRelease(screen, key)) return false;
            return true;
        });
        final Event<AllowCharType> allowCharType = EventFactory.createArrayBacked(AllowCharType.class, callbacks -> (screen, character) -> {
            for (var c : callbacks) if (!c.allowCharType(screen, character)) return false;
            return true;
        });
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent key);
    }

    @FunctionalInterface
    public interface AfterKeyPress {
        void afterKeyPress(Screen screen, KeyEvent key);
    }

    @FunctionalInterface
    public interface AllowKeyRelease {
        boolean allowKeyRelease(Screen screen, KeyEvent key);
    }

    @FunctionalInterface
    public interface AllowCharType {
        boolean allowCharType(Screen screen, CharacterEvent character);
    }
}
