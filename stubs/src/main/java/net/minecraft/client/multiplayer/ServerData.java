// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

public class ServerData {
    public String name;
    public String ip;
    public Component motd = Component.empty();
    public Component version = Component.empty();
    public long ping = -1L;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
