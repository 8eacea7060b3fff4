/*
 * Supplies the two checks the options mixins rely on: a class-name test for vanilla options
 * subscreens, and a lazy reflective lookup of the OPTIONS backdrop route. The route result is
 * cached in static fields.
 */
package com.ixnovik.survival.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

/**
 * Recognises vanilla options subscreens and resolves the matching backdrop route.
 */
public final class B7Optionen1201 {
    private static Object route;
    /**
     * Tells "not yet looked up" apart from "looked up and absent", since route alone is null in
     * both cases.
     */
    private static boolean gesucht;

    private B7Optionen1201() {
    }

    /**
     * True for vanilla {@link OptionsSubScreen}s in the screens package, including the
     * {@code options} subpackage.
     */
    public static boolean unterseite(Screen screen) {
        if (!(screen instanceof OptionsSubScreen)) {
            return false;
        }
        String name = screen.getClass().getName();
        // The runtime class name is tested, so subclasses in other packages fail.
        return name.startsWith("net.minecraft.client.gui.screens.");
    }

    /**
     * The {@code OPTIONS} backdrop route, resolved reflectively once; null if it does not exist.
     */
    public static Object route() {
        if (!gesucht) {
            // The flag is set before the attempt, so a missing class or a missing OPTIONS constant
            // is cached as null and never retried.
            gesucht = true;
            try {
                route = Enum.valueOf(
                    (Class) Class.forName("com.ixnovik.survival.client.PostApocalypticUiTheme$BackdropRoute"), "OPTIONS");
            } catch (Throwable ignored) {
                route = null;
            }
        }
        return route;
    }
}
