// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A key binding: name, default and current key, category and click/down state. */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = this.defaultKey;
        this.category = category;
        ALL.put(name, this);
    }

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public static @Nullable KeyMapping get(String name) {
        return ALL.get(name);
    }

    public static void resetMapping() {
    }

    public static void resetToggleKeys() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.setDown(false);
        }
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.pressedBy(key)) {
                mapping.clickCount++;
            }
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.pressedBy(key)) {
                mapping.setDown(down);
            }
        }
    }

    public String getName() {
        return name;
    }

    /** The key as the options file saves it. */
    public String saveString() {
        return key.getName();
    }

    /** Every key mapping the game made, by name (what the options file saves). */
    static java.util.Collection<KeyMapping> all() {
        return new java.util.TreeMap<>(ALL).values();
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** A key code mapping matches the event's key code, a KEYBOARD (or scancode) mapping its scancode. */
    public boolean matches(KeyEvent event) {
        return switch (key.getType()) {
            case KEYSYM -> key.getValue() == event.key();
            case KEYBOARD, SCANCODE -> key.getValue() == event.scancode();
            case MOUSE -> false;
        };
    }

    /** Whether the other mapping is bound to the same key (the controls list marks such a clash). */
    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public Component getTranslatedKeyMessage() {
        return Component.empty();
    }

    @Override
    public int compareTo(KeyMapping other) {
        return name.compareTo(other.name);
    }

    /** A category of key bindings, by its id. */
    public static final class Category {
        public static final Category MOVEMENT = new Category(null);
        public static final Category GAMEPLAY = new Category(null);
        public static final Category INVENTORY = new Category(null);
        public static final Category MULTIPLAYER = new Category(null);
        public static final Category MISC = new Category(null);
        private final @Nullable Identifier id;

        public Category(@Nullable Identifier id) {
            this.id = id;
        }

        public @Nullable Identifier id() {
            return id;
        }
    }
}
