// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int PRESS = GLFW.GLFW_PRESS;
    public static final int KEY_A = GLFW.GLFW_KEY_A;
    public static final int KEY_W = GLFW.GLFW_KEY_W;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    /**
     * The key of a key event: by the scancode the host reports (SDL numbering, which KEYBOARD
     * mappings hold), remembering the event's key code with it; by the key code when the event
     * carries no scancode.
     */
    public static Key getKey(KeyEvent event) {
        if (event.scancode() == 0) return Type.KEYSYM.getOrCreate(event.key());
        Key key = Type.KEYBOARD.getOrCreate(event.scancode());
        key.keyCode = event.key();
        return key;
    }

    /** Whether the key code is held down on the window. */
    public static boolean isKeyDown(Window window, int key) {
        return window.keysDown().contains(key);
    }

    /** The key a saved name stands for ({@link Key#getName}); an unknown name is {@link #UNKNOWN}. */
    public static Key getKey(String name) {
        int punkt = name.lastIndexOf('.');
        try {
            return Type.valueOf(name.substring(0, punkt).toUpperCase(java.util.Locale.ROOT))
                    .getOrCreate(Integer.parseInt(name.substring(punkt + 1)));
        } catch (RuntimeException unknown) {
            return UNKNOWN;
        }
    }

    public enum Type {
        KEYSYM,
        KEYBOARD,
        SCANCODE,
        MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        /** For a KEYBOARD key: the key code the host last reported with its scancode. */
        private int keyCode = GLFW.GLFW_KEY_UNKNOWN;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** Whether a pressed key is this one: the same key, or, for a key code, the scancode key reported with it. */
        public boolean pressedBy(Key pressed) {
            return equals(pressed) || type == Type.KEYSYM && pressed.type == Type.KEYBOARD && pressed.keyCode == value;
        }

        public String getName() {
            return type.name().toLowerCase(java.util.Locale.ROOT) + "." + value;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
