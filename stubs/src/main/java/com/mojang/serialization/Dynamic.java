// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.serialization;

/** A value together with the ops of its format. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }
}
