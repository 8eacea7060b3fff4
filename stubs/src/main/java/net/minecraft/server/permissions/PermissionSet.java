// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.permissions;

/** What a command source may do, as an operator level. */
public record PermissionSet(int level) {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet(0);
    public static final PermissionSet ALL_PERMISSIONS = new PermissionSet(4);

    public boolean hasLevel(int required) {
        return level >= required;
    }
}
