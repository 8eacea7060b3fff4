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

    public static Key getKey(KeyEvent event) {
        return Type.KEYSYM.getOrCreate(event.key());
    }

    /** No window and no keyboard here: no key is ever down. */
    public static boolean isKeyDown(long window, int key) {
        return false;
    }

    public static boolean isKeyDown(Window window, int key) {
        return false;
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

        public String getName() {
            return type.name().toLowerCase(java.util.Locale.ROOT) + "." + value;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
