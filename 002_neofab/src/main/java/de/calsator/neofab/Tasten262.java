/*
 * Maps a key event's GLFW key code to an SDL scancode through one switch, returning 0 for any code
 * without a case. sdlTaste only extracts the key code from the event and delegates, so the event's
 * scancode and modifier fields play no part. The table is grouped in runs that follow the target
 * numbering: letters, digits, control keys, function keys, navigation keys, the keypad and
 * modifiers, each run mostly counting up by one. Neither method keeps state, so the same code
 * always gives the same result.
 */
package de.calsator.neofab;

import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Übersetzt GLFW-Tastencodes in SDL-Scancodes; nicht zugeordnete Tasten ergeben 0.
 */
public final class Tasten262 {
    private Tasten262() {
    }

    /**
     * Only key() is read, so two events with the same key code but different scancodes or
     * modifiers give the same result.
     */
    public static int sdlTaste(KeyEvent ereignis) {
        return sdl(ereignis.key());
    }

    /**
     * GLFW key codes are compile-time constants, which lets them serve as case labels; a code
     * matching no case falls through to the default.
     */
    public static int sdl(int glfw) {
        return switch (glfw) {
            // Letters run in order from 0x04: A is 0x04 and each next letter adds one, so Z is
            // 0x04 + 25 = 0x1D.
            case GLFW.GLFW_KEY_A -> 0x04;
            case GLFW.GLFW_KEY_B -> 0x05;
            case GLFW.GLFW_KEY_C -> 0x06;
            case GLFW.GLFW_KEY_D -> 0x07;
            case GLFW.GLFW_KEY_E -> 0x08;
            case GLFW.GLFW_KEY_F -> 0x09;
            case GLFW.GLFW_KEY_G -> 0x0A;
            case GLFW.GLFW_KEY_H -> 0x0B;
            case GLFW.GLFW_KEY_I -> 0x0C;
            case GLFW.GLFW_KEY_J -> 0x0D;
            case GLFW.GLFW_KEY_K -> 0x0E;
            case GLFW.GLFW_KEY_L -> 0x0F;
            case GLFW.GLFW_KEY_M -> 0x10;
            case GLFW.GLFW_KEY_N -> 0x11;
            case GLFW.GLFW_KEY_O -> 0x12;
            case GLFW.GLFW_KEY_P -> 0x13;
            case GLFW.GLFW_KEY_Q -> 0x14;
            case GLFW.GLFW_KEY_R -> 0x15;
            case GLFW.GLFW_KEY_S -> 0x16;
            case GLFW.GLFW_KEY_T -> 0x17;
            case GLFW.GLFW_KEY_U -> 0x18;
            case GLFW.GLFW_KEY_V -> 0x19;
            case GLFW.GLFW_KEY_W -> 0x1A;
            case GLFW.GLFW_KEY_X -> 0x1B;
            case GLFW.GLFW_KEY_Y -> 0x1C;
            case GLFW.GLFW_KEY_Z -> 0x1D;
            // Digits run 1 to 9 first and 0 last: 1 gives 0x1E, 9 gives 0x26 and 0 gives 0x27,
            // whereas GLFW numbers 0 before 1.
            case GLFW.GLFW_KEY_1 -> 0x1E;
            case GLFW.GLFW_KEY_2 -> 0x1F;
            case GLFW.GLFW_KEY_3 -> 0x20;
            case GLFW.GLFW_KEY_4 -> 0x21;
            case GLFW.GLFW_KEY_5 -> 0x22;
            case GLFW.GLFW_KEY_6 -> 0x23;
            case GLFW.GLFW_KEY_7 -> 0x24;
            case GLFW.GLFW_KEY_8 -> 0x25;
            case GLFW.GLFW_KEY_9 -> 0x26;
            case GLFW.GLFW_KEY_0 -> 0x27;
            // Enter, Escape, Backspace, Tab and Space take consecutive values from 0x28 to 0x2C.
            case GLFW.GLFW_KEY_ENTER -> 0x28;
            case GLFW.GLFW_KEY_ESCAPE -> 0x29;
            case GLFW.GLFW_KEY_BACKSPACE -> 0x2A;
            case GLFW.GLFW_KEY_TAB -> 0x2B;
            case GLFW.GLFW_KEY_SPACE -> 0x2C;
            case GLFW.GLFW_KEY_EQUAL -> 0x2E;
            case GLFW.GLFW_KEY_LEFT_BRACKET -> 0x2F;
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> 0x30;
            case GLFW.GLFW_KEY_BACKSLASH -> 0x31;
            case GLFW.GLFW_KEY_SEMICOLON -> 0x33;
            case GLFW.GLFW_KEY_APOSTROPHE -> 0x34;
            case GLFW.GLFW_KEY_GRAVE_ACCENT -> 0x35;
            case GLFW.GLFW_KEY_COMMA -> 0x36;
            case GLFW.GLFW_KEY_PERIOD -> 0x37;
            case GLFW.GLFW_KEY_SLASH -> 0x38;
            case GLFW.GLFW_KEY_CAPS_LOCK -> 0x39;
            // F1 to F12 run from 0x3A to 0x45, so Fn gives 0x39 + n; F12 gives 0x39 + 12 = 0x45.
            case GLFW.GLFW_KEY_F1 -> 0x3A;
            case GLFW.GLFW_KEY_F2 -> 0x3B;
            case GLFW.GLFW_KEY_F3 -> 0x3C;
            case GLFW.GLFW_KEY_F4 -> 0x3D;
            case GLFW.GLFW_KEY_F5 -> 0x3E;
            case GLFW.GLFW_KEY_F6 -> 0x3F;
            case GLFW.GLFW_KEY_F7 -> 0x40;
            case GLFW.GLFW_KEY_F8 -> 0x41;
            case GLFW.GLFW_KEY_F9 -> 0x42;
            case GLFW.GLFW_KEY_F10 -> 0x43;
            case GLFW.GLFW_KEY_F11 -> 0x44;
            case GLFW.GLFW_KEY_F12 -> 0x45;
            // From Print Screen through Up, the values count up by one, from 0x46 to 0x52, in the
            // order listed.
            case GLFW.GLFW_KEY_PRINT_SCREEN -> 0x46;
            case GLFW.GLFW_KEY_SCROLL_LOCK -> 0x47;
            case GLFW.GLFW_KEY_PAUSE -> 0x48;
            case GLFW.GLFW_KEY_INSERT -> 0x49;
            case GLFW.GLFW_KEY_HOME -> 0x4A;
            case GLFW.GLFW_KEY_PAGE_UP -> 0x4B;
            case GLFW.GLFW_KEY_DELETE -> 0x4C;
            case GLFW.GLFW_KEY_END -> 0x4D;
            case GLFW.GLFW_KEY_PAGE_DOWN -> 0x4E;
            case GLFW.GLFW_KEY_RIGHT -> 0x4F;
            case GLFW.GLFW_KEY_LEFT -> 0x50;
            case GLFW.GLFW_KEY_DOWN -> 0x51;
            case GLFW.GLFW_KEY_UP -> 0x52;
            case GLFW.GLFW_KEY_NUM_LOCK -> 0x53;
            case GLFW.GLFW_KEY_KP_DIVIDE -> 0x54;
            case GLFW.GLFW_KEY_KP_MULTIPLY -> 0x55;
            case GLFW.GLFW_KEY_KP_SUBTRACT -> 0x56;
            case GLFW.GLFW_KEY_KP_ADD -> 0x57;
            case GLFW.GLFW_KEY_KP_ENTER -> 0x58;
            // The keypad digits follow the same order as the top row: KP_1 gives 0x59, KP_9 gives
            // 0x61, and KP_0 comes last with 0x62.
            case GLFW.GLFW_KEY_KP_1 -> 0x59;
            case GLFW.GLFW_KEY_KP_2 -> 0x5A;
            case GLFW.GLFW_KEY_KP_3 -> 0x5B;
            case GLFW.GLFW_KEY_KP_4 -> 0x5C;
            case GLFW.GLFW_KEY_KP_5 -> 0x5D;
            case GLFW.GLFW_KEY_KP_6 -> 0x5E;
            case GLFW.GLFW_KEY_KP_7 -> 0x5F;
            case GLFW.GLFW_KEY_KP_8 -> 0x60;
            case GLFW.GLFW_KEY_KP_9 -> 0x61;
            case GLFW.GLFW_KEY_KP_0 -> 0x62;
            case GLFW.GLFW_KEY_KP_DECIMAL -> 0x63;
            case GLFW.GLFW_KEY_KP_EQUAL -> 0x67;
            // F13 to F24 continue at 0x68, so F24 gives 0x68 + 11 = 0x73.
            case GLFW.GLFW_KEY_F13 -> 0x68;
            case GLFW.GLFW_KEY_F14 -> 0x69;
            case GLFW.GLFW_KEY_F15 -> 0x6A;
            case GLFW.GLFW_KEY_F16 -> 0x6B;
            case GLFW.GLFW_KEY_F17 -> 0x6C;
            case GLFW.GLFW_KEY_F18 -> 0x6D;
            case GLFW.GLFW_KEY_F19 -> 0x6E;
            case GLFW.GLFW_KEY_F20 -> 0x6F;
            case GLFW.GLFW_KEY_F21 -> 0x70;
            case GLFW.GLFW_KEY_F22 -> 0x71;
            case GLFW.GLFW_KEY_F23 -> 0x72;
            case GLFW.GLFW_KEY_F24 -> 0x73;
            // Left-hand modifiers take 0xE0 to 0xE2, and the matching right-hand keys take the
            // same order from 0xE4, four higher.
            case GLFW.GLFW_KEY_LEFT_CONTROL -> 0xE0;
            case GLFW.GLFW_KEY_LEFT_SHIFT -> 0xE1;
            case GLFW.GLFW_KEY_LEFT_ALT -> 0xE2;
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> 0xE4;
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> 0xE5;
            case GLFW.GLFW_KEY_RIGHT_ALT -> 0xE6;
            // Zero is the result for every unlisted code, including negative ones, so callers must
            // treat 0 as no mapping.
            default -> 0;
        };
    }
}
