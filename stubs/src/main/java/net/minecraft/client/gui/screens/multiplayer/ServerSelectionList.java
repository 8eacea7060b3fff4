// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.multiplayer.ServerData;

public class ServerSelectionList extends AbstractSelectionList<ServerSelectionList.Entry> {
    public ServerSelectionList(int width, int height, int y, int entryHeight) {
        super(width, height, y, entryHeight);
    }

    /** The server list's rows (the game's own width; the stand-in keeps the list's). */
    @Override
    public int getRowWidth() {
        return super.getRowWidth();
    }

    public abstract static class Entry extends AbstractSelectionList.Entry<Entry> {
    }

    public static class OnlineServerEntry extends Entry {
        private final ServerData serverData;

        public OnlineServerEntry(ServerData serverData) {
            this.serverData = serverData;
        }

        public ServerData getServerData() {
            return serverData;
        }
    }
}
