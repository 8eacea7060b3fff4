// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component message, List<T> values,
            Function<T, Component> valueStringifier, T value, OnValueChange<T> onValueChange) {
        super(x, y, width, height, message);
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.value = value;
        this.onValueChange = onValueChange;
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    @Override
    public void onPress() {
        // Always steps forward; Minecraft's CycleButton steps backward when Shift is held.
        if (!values.isEmpty()) {
            int index = values.indexOf(value);
            setValue(values.get((index + 1) % values.size()));
            onValueChange.onValueChange(this, value);
        }
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        // The message becomes the value's text alone, unlike Minecraft, which by default shows the
        // caption and the value together.
        this.value = value;
        setMessage(valueStringifier.apply(value));
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private final List<T> values = new ArrayList<>();

        Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values.clear();
            this.values.addAll(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(List.of(values));
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component message,
                OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, message, List.copyOf(values), valueStringifier,
                    initialValue, onValueChange);
        }
    }
}
