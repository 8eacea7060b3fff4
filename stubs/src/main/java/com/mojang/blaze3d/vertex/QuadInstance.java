// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.blaze3d.vertex;

/** Per-quad values handed to the vertex pipeline; the stand-in keeps what is set. */
public class QuadInstance {
    private int lightCoords;
    private int overlayCoords;
    private int color = -1;

    public void setLightCoords(int lightCoords) {
        this.lightCoords = lightCoords;
    }

    public void setOverlayCoords(int overlayCoords) {
        this.overlayCoords = overlayCoords;
    }

    public void setColor(int color) {
        this.color = color;
    }

}
