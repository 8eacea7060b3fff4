// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core;

public class NonNullList<T> extends java.util.AbstractList<T> {
    // --- added by the world stand-in (issue 9) until the owner's version lands; keep the owner's ---
    private final java.util.List<T> list;

    private NonNullList(java.util.List<T> list) {
        this.list = list;
    }

    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        return new NonNullList<>(new java.util.ArrayList<>(java.util.Collections.nCopies(size, defaultValue)));
    }

    @Override
    public T get(int index) { return list.get(index); }

    @Override
    public T set(int index, T value) { return list.set(index, java.util.Objects.requireNonNull(value)); }

    @Override
    public int size() { return list.size(); }
}
