package de.calsator.neofab.fml.common;

import de.calsator.neofab.api.distmarker.Dist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Kennzeichnet die Einstiegsklasse einer Mod; NeoFab konstruiert sie beim Start auf den genannten Seiten. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** Die Mod-Kennung. */
    String value();

    /** Die Seiten, auf denen die Klasse konstruiert wird. */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
