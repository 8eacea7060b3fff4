// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.resources;

public class Identifier {
    // --- added by the world stand-in (issue 9) until the owner's version lands; keep the owner's ---
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    @Override
    public boolean equals(Object o) { return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path); }

    @Override
    public int hashCode() { return namespace.hashCode() * 31 + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
