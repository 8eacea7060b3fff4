// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.List;

/** Places sprites into an atlas; the stand-in keeps the regions and what each holds. */
public class Stitcher<T> {
    private final List<Region<T>> storage = new ArrayList<>();

    public static class Region<T> {
        private final int originX;
        private final int originY;
        private final int width;
        private final int height;
        private final List<Holder<T>> holders = new ArrayList<>();

        public Region(int originX, int originY, int width, int height) {
            this.originX = originX;
            this.originY = originY;
            this.width = width;
            this.height = height;
        }

        public boolean add(Holder<T> holder) {
            if (holder.width > width || holder.height > height) {
                return false;
            }
            holders.add(holder);
            return true;
        }
    }

    record Holder<T>(T entry, int width, int height) {
    }
}
