package de.calsator.neofab;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Neu-Laden: ein Ersatz-Lauscher tritt an die Stelle des ursprünglichen, wenn er einer ist. */
public final class Neuladen {
    private Neuladen() {
    }

    /** Der Lauscher, der beim Neu-Laden gehalten wird: der Ersatz, sonst der ursprüngliche. */
    public static PreparableReloadListener gehalten(Object ersatz, Object original) {
        return ersatz instanceof PreparableReloadListener lauscher ? lauscher : (PreparableReloadListener) original;
    }
}
