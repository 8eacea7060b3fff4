// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/** Combines the given values of one kind into one, applying {@code function} to all their contents. */
public interface Applicative<F extends K1, Mu> {
    <R> App<F, R> combine(List<? extends App<F, ?>> values, Function<Object[], R> function);
}
