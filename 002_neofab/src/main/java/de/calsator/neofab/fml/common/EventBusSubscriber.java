package de.calsator.neofab.fml.common;

import de.calsator.neofab.api.distmarker.Dist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet eine Klasse, deren statische {@code @SubscribeEvent}-Methoden NeoFab beim Start
 * am Bus anmeldet, auf den Seiten aus {@link #value()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** Die Seiten, auf denen angemeldet wird. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** Die Mod, zu der die Klasse gehört. */
    String modid() default "";
}
