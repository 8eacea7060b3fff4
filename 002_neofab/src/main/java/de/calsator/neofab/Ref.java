/*
 * Reflective access to members that are not public: fields read by name and methods called by
 * name and parameter types, searched up the class hierarchy. A Class passed as the object means
 * its static members. Found members are cached per class and name.
 */
package de.calsator.neofab;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Reflexionszugriff auf Felder und Methoden. */
public final class Ref {
    private Ref() {
    }

    private static final Map<String, Optional<Field>> FELDER = new ConcurrentHashMap<>();
    private static final Map<String, Optional<Method>> METHODEN = new ConcurrentHashMap<>();

    /** Die Klasse zum Namen, oder {@code null}, wenn sie nicht da ist. */
    public static Class<?> klasse(String name) {
        try {
            return Class.forName(name, true, Ref.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError fehlt) {
            return null;
        }
    }

    /**
     * Liest das Feld {@code name} des Objekts (einer Klasse: ihr statisches Feld); {@code null},
     * wenn das Objekt {@code null} ist oder kein solches Feld hat.
     */
    @SuppressWarnings("unchecked")
    public static <T> T feld(Object objekt, String name) {
        if (objekt == null) return null;
        var klasse = objekt instanceof Class<?> k ? k : objekt.getClass();
        var feld = FELDER.computeIfAbsent(klasse.getName() + "#" + name, s -> suchen(klasse, name));
        if (feld.isEmpty()) return null;
        try {
            return (T) feld.get().get(objekt instanceof Class<?> ? null : objekt);
        } catch (IllegalAccessException fehler) {
            throw new IllegalStateException(fehler);
        }
    }

    /** Setzt das Feld {@code name} des Objekts; {@code false}, wenn es keines hat. */
    public static boolean setzen(Object objekt, String name, Object wert) {
        var klasse = objekt instanceof Class<?> k ? k : objekt.getClass();
        var feld = FELDER.computeIfAbsent(klasse.getName() + "#" + name, s -> suchen(klasse, name));
        if (feld.isEmpty()) return false;
        try {
            feld.get().set(objekt instanceof Class<?> ? null : objekt, wert);
            return true;
        } catch (IllegalAccessException fehler) {
            throw new IllegalStateException(fehler);
        }
    }

    private static Optional<Field> suchen(Class<?> klasse, String name) {
        for (Class<?> c = klasse; c != null; c = c.getSuperclass()) {
            try {
                var feld = c.getDeclaredField(name);
                feld.setAccessible(true);
                return Optional.of(feld);
            } catch (NoSuchFieldException weiter) {
                // in der Oberklasse weitersuchen
            }
        }
        return Optional.empty();
    }

    /**
     * Ruft die Methode {@code name} mit den angegebenen Parametertypen am Objekt auf (an einer
     * Klasse: die statische). Fehlt die Methode, scheitert der Aufruf mit einer
     * IllegalStateException; was die Methode wirft, wird ungeprüft weitergereicht.
     */
    @SuppressWarnings("unchecked")
    public static <T> T aufruf(Object objekt, String name, Class<?>[] typen, Object... argumente) {
        var klasse = objekt instanceof Class<?> k ? k : objekt.getClass();
        var methode = METHODEN.computeIfAbsent(klasse.getName() + "#" + name + Arrays.toString(typen),
                s -> methodeSuchen(klasse, name, typen));
        if (methode.isEmpty()) {
            throw new IllegalStateException("keine Methode " + name + Arrays.toString(typen) + " in " + klasse.getName());
        }
        try {
            return (T) methode.get().invoke(objekt instanceof Class<?> ? null : objekt, argumente);
        } catch (IllegalAccessException fehler) {
            throw new IllegalStateException(fehler);
        } catch (InvocationTargetException fehler) {
            if (fehler.getCause() instanceof RuntimeException r) throw r;
            if (fehler.getCause() instanceof Error e) throw e;
            throw new IllegalStateException(fehler.getCause());
        }
    }

    private static Optional<Method> methodeSuchen(Class<?> klasse, String name, Class<?>[] typen) {
        for (Class<?> c = klasse; c != null; c = c.getSuperclass()) {
            try {
                var methode = c.getDeclaredMethod(name, typen);
                methode.setAccessible(true);
                return Optional.of(methode);
            } catch (NoSuchMethodException weiter) {
                // in der Oberklasse weitersuchen
            }
        }
        return Optional.empty();
    }
}
