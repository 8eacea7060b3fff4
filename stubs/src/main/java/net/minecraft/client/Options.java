// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

/** The game options: the key bindings and option values the program reads. */
public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_LEFT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_RIGHT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_MIDDLE, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_E, KeyMapping.Category.INVENTORY);
    public final KeyMapping keySocialInteractions = new KeyMapping("key.socialInteractions",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, KeyMapping.Category.MULTIPLAYER);
    public boolean advancedItemTooltips;
    private final OptionInstance<Boolean> toggleUse = new OptionInstance<>("key.use", false);
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>("options.operatorItemsTab", false);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>("options.forceUnicodeFont", false);
    private final OptionInstance<Boolean> japaneseGlyphVariants =
            new OptionInstance<>("options.japaneseGlyphVariants", false);
    private CameraType cameraType = CameraType.FIRST_PERSON;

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
