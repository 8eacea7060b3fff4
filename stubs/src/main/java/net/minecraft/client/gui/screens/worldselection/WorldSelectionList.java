// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.storage.LevelSummary;

public class WorldSelectionList extends AbstractSelectionList<WorldSelectionList.Entry> {
    private final Screen screen;

    public WorldSelectionList(Screen screen, int width, int height, int y, int entryHeight) {
        super(width, height, y, entryHeight);
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** The world list's rows (the game's own width; the stand-in keeps the list's). */
    @Override
    public int getRowWidth() {
        return super.getRowWidth();
    }

    public abstract static class Entry extends AbstractSelectionList.Entry<Entry> {
    }

    public static final class WorldListEntry extends Entry {
        private final LevelSummary summary;

        public WorldListEntry(LevelSummary summary) {
            this.summary = summary;
        }

        public LevelSummary getLevelSummary() {
            return summary;
        }

        // The entry's screen and text widgets, shadowed by b7_survival's world entry layout mixin.
        private Minecraft minecraft;
        private Screen screen;
        private StringWidget worldNameText;
        private StringWidget idAndLastPlayedText;
        private StringWidget infoText;
    }
}
