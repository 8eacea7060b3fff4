// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

/** The game options: the key bindings and option values the program reads. */
public class Options {
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT_SHIFT, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_LEFT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_RIGHT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_MIDDLE, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_E, KeyMapping.Category.INVENTORY);
    public final KeyMapping[] keyHotbarSlots = java.util.stream.IntStream.rangeClosed(1, 9)
            .mapToObj(i -> new KeyMapping("key.hotbar." + i, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_0 + i,
                    KeyMapping.Category.INVENTORY)).toArray(KeyMapping[]::new);
    public final KeyMapping keySocialInteractions = new KeyMapping("key.socialInteractions",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, KeyMapping.Category.MULTIPLAYER);
    /** The options file, in the game folder. */
    private static final java.nio.file.Path OPTIONS_FILE = java.nio.file.Path.of("options.txt");
    public boolean advancedItemTooltips;
    private final OptionInstance<Boolean> toggleUse = new OptionInstance<>("key.use", false);
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>("options.operatorItemsTab", false);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>("options.forceUnicodeFont", false);
    private final OptionInstance<Boolean> japaneseGlyphVariants =
            new OptionInstance<>("options.japaneseGlyphVariants", false);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** Writes the options file: here only its key lines, {@code key_<name>:<key>}. */
    public void save() {
        var lines = new java.util.ArrayList<String>();
        processOptions((name, value) -> {
            lines.add(name + ":" + value);
            return value;
        });
        try {
            java.nio.file.Files.write(OPTIONS_FILE, lines);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Reads the options file's key lines back: a mapping whose saved key differs takes it. */
    public void load() {
        var saved = new java.util.HashMap<String, String>();
        try {
            if (!java.nio.file.Files.exists(OPTIONS_FILE)) return;
            for (String line : java.nio.file.Files.readAllLines(OPTIONS_FILE)) {
                int colon = line.indexOf(':');
                if (colon > 0) saved.put(line.substring(0, colon), line.substring(colon + 1));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        processOptions((name, value) -> saved.getOrDefault(name, value));
    }

    /** Each key line: the mapping's saved key, handed to the access, and set when the access answers another. */
    private void processOptions(FieldAccess access) {
        for (KeyMapping mapping : KeyMapping.all()) {
            String current = mapping.saveString();
            String processed = access.process("key_" + mapping.getName(), current);
            if (!current.equals(processed)) mapping.setKey(InputConstants.getKey(processed));
        }
    }

    /** Writes or reads one line of the options file: answers the value it holds. */
    interface FieldAccess {
        String process(String name, String value);
    }

    public OptionInstance<Boolean> toggleUse() {
        return toggleUse;
    }

    public OptionInstance<Boolean> operatorItemsTab() {
        return operatorItemsTab;
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }

    public OptionInstance<Boolean> japaneseGlyphVariants() {
        return japaneseGlyphVariants;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

}
