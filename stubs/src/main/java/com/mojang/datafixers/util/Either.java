// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.datafixers.util;

public class Either<T, U> {
    // --- added by the world stand-in (issue 9) until the owner's version lands; keep the owner's ---
    public static <L, R> Either<L, R> right(R value) { return new Either<>(); }
}
