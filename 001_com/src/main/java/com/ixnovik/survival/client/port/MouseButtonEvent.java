/*
 * Immutable mouse click holding a position and a MouseButtonInfo, plus static helpers that sample
 * the held modifier keys on the game window and detect double clicks. of stamps the current
 * modifiers at creation time, and the accessors forward button and modifiers to the nested info.
 */
package com.ixnovik.survival.client.port;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {

    private static long lastClickTime;
    /**
     * Starts at -1, so the first doubleClick call never reports a double click for a non-negative
     * button.
     */
    private static int lastClickButton = -1;

    public static MouseButtonEvent of(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, currentModifiers()));
    }

    public static int currentModifiers() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        int modifiers = 0;
        // Each line tests two key codes and sets one bit, so the result is a mask from 0 to 15.
        if (InputConstants.isKeyDown(window, 340) || InputConstants.isKeyDown(window, 344)) modifiers |= 1;
        if (InputConstants.isKeyDown(window, 341) || InputConstants.isKeyDown(window, 345)) modifiers |= 2;
        if (InputConstants.isKeyDown(window, 342) || InputConstants.isKeyDown(window, 346)) modifiers |= 4;
        if (InputConstants.isKeyDown(window, 343) || InputConstants.isKeyDown(window, 347)) modifiers |= 8;
        return modifiers;
    }

    /**
     * Mutates shared state, so call it once per click. It returns true when the same button was
     * clicked less than 250 ms before: clicks at 1000 and 1200 ms give true, and a third at 1300
     * ms also gives true. A different button in between gives false.
     */
    public static boolean doubleClick(int button) {
        long now = Util.getMillis();
        boolean doubleClick = button == lastClickButton && now - lastClickTime < 250L;
        lastClickTime = now;
        lastClickButton = button;
        return doubleClick;
    }

    @Override
    public int input() {
        return button();
    }

    public int button() {
        return buttonInfo.button();
    }

    @Override
    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
