/*
 * Describes a configuration as an ordered, unmodifiable map of values keyed by dotted path. The
 * map is built through a Builder whose push/pop stack prefixes each defined path and whose pending
 * comment and translation key attach to the next defined value. Loading walks every value,
 * normalises the raw read through angleichen and validates it. It then either stores the value or
 * clears it and writes its default back into the config data. Each value keeps a volatile current
 * state that get falls back from to the default when it is cleared, and entladen clears all of
 * them.
 */
package de.calsator.neofab.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import de.calsator.neofab.fml.config.IConfigSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Die Beschreibung einer Konfiguration: ihre Werte mit Pfad, Vorgabe, Kommentar und erlaubtem
 *  Bereich. Jeder Wert hält seinen aktuellen Stand; ohne gesetzten Stand gilt die Vorgabe. */
public final class ModConfigSpec implements IConfigSpec {
    /**
     * Keys are full dotted paths; the builder's definition order is kept, and the wrapper rejects
     * modification.
     */
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    /** Alle Werte nach ihrem Pfad (Abschnitte mit Punkt getrennt), in Reihenfolge. */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean laden(CommentedConfig daten, Consumer<String> melden) {
        // Turns false once any value was missing or invalid and its default had to be written into
        // the data.
        boolean unveraendert = true;
        for (var wert : values.values()) {
            var pfad = wert.getPath();
            // Example: an IntValue reading a TOML Long 5 gets Integer 5 here, so its instanceof
            // Integer check can pass.
            Object gelesen = wert.angleichen(daten.get(pfad));
            if (gelesen != null && wert.test(gelesen)) {
                ((ConfigValue<Object>) wert).set(gelesen);
            } else {
                // A missing entry reads as null and is reset silently; only a present but rejected
                // value is reported.
                if (gelesen != null) {
                    melden.accept("ungültiger Wert " + gelesen + " für " + wert.path + ", es gilt die Vorgabe " + wert.getDefault());
                }
                // Clearing makes get fall back to the default, and writing the default into the
                // data replaces the rejected or missing entry.
                wert.clear();
                daten.set(pfad, wert.getDefault());
                unveraendert = false;
            }
            // An empty comment is skipped, so whatever comment the data already holds for that
            // path stays.
            if (!wert.meta().comment().isEmpty()) {
                daten.setComment(pfad, wert.meta().comment());
            }
        }
        return unveraendert;
    }

    @Override
    public void entladen() {
        // After unloading, every value reads its default again until the next laden.
        values.values().forEach(ConfigValue::clear);
    }

    /** Baut eine Beschreibung: Abschnitte mit {@link #push}/{@link #pop}, Werte mit {@code define*}. */
    public static class Builder {
        /**
         * Value registry in definition order; eintragen rejects a second definition of the same
         * full path.
         */
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        /**
         * Current section stack, one path segment per element.
         */
        private final List<String> pfad = new ArrayList<>();
        /**
         * Comment lines waiting for the next value; push and every definition discard them.
         */
        private final List<String> kommentar = new ArrayList<>();
        private String translationKey;

        public Builder comment(String comment) {
            kommentar.add(comment);
            return this;
        }

        public Builder comment(String... comment) {
            kommentar.addAll(List.of(comment));
            return this;
        }

        public Builder translation(String translationKey) {
            this.translationKey = translationKey;
            return this;
        }

        public Builder push(String path) {
            // A dotted argument pushes several segments, e.g. push("a.b") adds two, so undoing it
            // needs pop(2).
            pfad.addAll(List.of(path.split("\\.")));
            // Comments given before a push belong to no value and are dropped here.
            kommentar.clear();
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            // Refuses to remove more segments than were pushed; a count of zero removes nothing.
            if (count > pfad.size()) {
                throw new IllegalStateException("pop ohne push");
            }
            for (int i = 0; i < count; i++) {
                pfad.remove(pfad.size() - 1);
            }
            return this;
        }

        private <V extends ConfigValue<?>> V eintragen(V value) {
            // putIfAbsent does the duplicate check and the insertion in one lookup and keeps the
            // first definition.
            if (values.putIfAbsent(value.path, value) != null) {
                throw new IllegalArgumentException("Konfigurationswert doppelt: " + value.path);
            }
            // Resets pending metadata so that it attaches to exactly one value.
            kommentar.clear();
            translationKey = null;
            return value;
        }

        private String voll(String path) {
            // Example: with sections [client, ui] and path scale, the result is client.ui.scale.
            return pfad.isEmpty() ? path : String.join(".", pfad) + "." + path;
        }

        private Meta meta() {
            // Several comment calls become one comment joined by newlines; no comments give an
            // empty string, which laden skips.
            return new Meta(String.join("\n", kommentar), translationKey);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            // The default must be non-null, since its runtime class is what every candidate is
            // checked against.
            return define(path, defaultValue, wert -> wert != null && defaultValue.getClass().isInstance(wert));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return eintragen(new ConfigValue<>(voll(path), () -> defaultValue, validator, meta()));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return eintragen(new BooleanValue(voll(path), defaultValue, meta()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return eintragen(new IntValue(voll(path), defaultValue, min, max, meta()));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return eintragen(new DoubleValue(voll(path), defaultValue, min, max, meta()));
        }

        /** Eine Liste, deren Elemente die Prüfung bestehen müssen. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                            Supplier<T> newElementSupplier,
                                                            Predicate<Object> elementValidator) {
            // A value passes only if it is a List and every element passes the element check; an
            // empty list passes.
            Predicate<Object> listePruefen = wert -> wert instanceof List<?> liste && liste.stream().allMatch(elementValidator);
            // The default goes through List.copyOf, so getDefault hands out an unmodifiable list
            // that cannot hold null elements.
            return eintragen(new ConfigValue<List<? extends T>>(voll(path), () -> List.copyOf(defaultValue),
                    listePruefen, meta()));
        }

        public ModConfigSpec build() {
            // Copies the map so that later definitions on this builder do not alter a spec that is
            // already built.
            return new ModConfigSpec(new LinkedHashMap<>(values));
        }
    }

    /** Kommentar und Übersetzungsschlüssel eines Werts. */
    public record Meta(String comment, String translationKey) {
    }

    /** Ein Konfigurationswert: sein Pfad, seine Vorgabe und sein gesetzter Stand. */
    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private final Meta meta;
        /**
         * Null means not set; volatile so that a value set or cleared on one thread is seen by
         * readers on others.
         */
        private volatile T value;

        ConfigValue(String path, Supplier<T> defaultSupplier, Predicate<Object> validator, Meta meta) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.meta = meta;
        }

        public List<String> getPath() {
            // Splits the dotted path into the segment list that the config data is addressed with.
            return List.of(path.split("\\."));
        }

        /** Der gesetzte Stand, sonst die Vorgabe. */
        @Override
        public T get() {
            // Reads the field once, so a concurrent clear cannot slip between the null check and
            // the return.
            var stand = value;
            return stand != null ? stand : getDefault();
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** Setzt den Stand; ein Wert, den die Prüfung ablehnt, wird nicht übernommen. */
        public void set(T value) {
            // Null is refused because null is how the unset state is represented.
            Objects.requireNonNull(value);
            if (!validator.test(value)) {
                throw new IllegalArgumentException("Ungültiger Wert für " + path + ": " + value);
            }
            this.value = value;
        }

        /** Ob die Prüfung den Wert zulässt. */
        public boolean test(Object value) {
            return validator.test(value);
        }

        /**
         * Only laden and entladen reset a value; afterwards get returns the default.
         */
        void clear() {
            this.value = null;
        }

        /** Ein gelesener Wert in der Form, die die Prüfung erwartet (TOML liest Zahlen als Integer, Long oder Double). */
        Object angleichen(Object gelesen) {
            // Base values take the read object unchanged; the number subclasses convert number
            // types.
            return gelesen;
        }

        public Meta meta() {
            return meta;
        }

        @Override
        public String toString() {
            return path + "=" + get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(String path, boolean defaultValue, Meta meta) {
            // Only a real Boolean passes; a string such as "true" is rejected, so loading reports
            // it and resets to the default.
            super(path, () -> defaultValue, wert -> wert instanceof Boolean, meta);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return getAsBoolean();
        }

        public boolean isFalse() {
            return !getAsBoolean();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max, Meta meta) {
            // Bounds are inclusive: with min 1 and max 10, 10 passes, while 11 is rejected,
            // reported on load and reset.
            super(path, () -> defaultValue, wert -> wert instanceof Integer zahl && zahl >= min && zahl <= max, meta);
            this.min = min;
            this.max = max;
        }

        @Override
        Object angleichen(Object gelesen) {
            // Only Longs that fit into an int are narrowed; 3000000000L stays a Long and then
            // fails the Integer check.
            return gelesen instanceof Long zahl && zahl == zahl.intValue() ? zahl.intValue() : gelesen;
        }

        @Override
        public int getAsInt() {
            return get();
        }

        public int min() {
            return min;
        }

        public int max() {
            return max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        private final double min;
        private final double max;

        DoubleValue(String path, double defaultValue, double min, double max, Meta meta) {
            // Bounds are inclusive, and NaN fails both comparisons, so it is rejected.
            super(path, () -> defaultValue, wert -> wert instanceof Double zahl && zahl >= min && zahl <= max, meta);
            this.min = min;
            this.max = max;
        }

        @Override
        Object angleichen(Object gelesen) {
            // Any number is widened, so an integer 2 read from TOML becomes 2.0 and can pass the
            // Double check.
            return gelesen instanceof Number zahl ? zahl.doubleValue() : gelesen;
        }

        @Override
        public double getAsDouble() {
            return get();
        }

        public double min() {
            return min;
        }

        public double max() {
            return max;
        }
    }
}
