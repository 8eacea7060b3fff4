// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.blaze3d.platform;

/** An image in memory: its size; pixels are not kept. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;

    public NativeImage(int width, int height, boolean calloc) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
    }
}
