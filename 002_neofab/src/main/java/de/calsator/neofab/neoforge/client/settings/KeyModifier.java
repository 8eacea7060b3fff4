/*
 * The modifier key a key mapping needs held (Ctrl, Shift or Alt), or NONE. A modifier is active
 * while one of its keys is held; NONE is active while no modifier is held. The combined name puts
 * the modifier before the key's own name.
 */
package de.calsator.neofab.neoforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public enum KeyModifier {
    CONTROL(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL),
    SHIFT(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT),
    ALT(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT),
    NONE;

    private final int[] keys;

    KeyModifier(int... keys) {
        this.keys = keys;
    }

    /** The modifier named in a saved option; an unknown name reads as NONE. */
    public static KeyModifier valueFromString(String name) {
        for (KeyModifier modifier : values()) {
            if (modifier.name().equals(name)) return modifier;
        }
        return NONE;
    }

    /** Whether the key is one of this modifier's own keys (NONE has none). */
    public boolean matches(InputConstants.Key key) {
        if (key == null || key.getType() != InputConstants.Type.KEYSYM) return false;
        for (int code : keys) {
            if (code == key.getValue()) return true;
        }
        return false;
    }

    public boolean isActive(IKeyConflictContext context) {
        if (this == NONE) {
            for (KeyModifier other : values()) {
                if (other != NONE && other.isActive(context)) return false;
            }
            return true;
        }
        for (int code : keys) {
            if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), code)) return true;
        }
        return false;
    }

    /** The key's name with this modifier in front, e.g. "Ctrl + K"; NONE leaves it as it is. */
    public Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultLogic) {
        Component name = defaultLogic.get();
        return switch (this) {
            case CONTROL -> Component.translatable("neoforge.controlsgui.control", name);
            case SHIFT -> Component.translatable("neoforge.controlsgui.shift", name);
            case ALT -> Component.translatable("neoforge.controlsgui.alt", name);
            case NONE -> name;
        };
    }
}
