// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.blaze3d.platform;

/** The game window: its size, GUI scale and the keys held down on it; there is no native window, its handle is 0. */
public class Window {
    private final int width;
    private final int height;
    private double guiScale = 1.0;
    private final java.util.Set<Integer> keysDown = new java.util.HashSet<>();

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    /** The key codes held down, as the keyboard handler hears them pressed and let go. */
    public java.util.Set<Integer> keysDown() {
        return keysDown;
    }
}
