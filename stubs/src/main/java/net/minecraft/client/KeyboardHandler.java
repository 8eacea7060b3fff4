// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;

/** The clipboard the program writes to, and key events reaching the key mappings. */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String clipboard) {
        this.clipboard = clipboard;
    }

    /**
     * A key event: the window holds its key code down until it is let go; with a screen open, a press
     * goes to the screen through Fabric's screen key callbacks; with none, its key's mappings are held
     * down too (a press also clicks them) or let go.
     */
    public void keyPress(long window, int action, KeyEvent event) {
        var keysDown = Minecraft.getInstance().getWindow().keysDown();
        if (action == GLFW.GLFW_RELEASE) keysDown.remove(event.key());
        else keysDown.add(event.key());
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            if (action != GLFW.GLFW_RELEASE && ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)
                    && !screen.keyPressed(event)) {
                ScreenKeyboardEvents.afterKeyPress(screen).invoker().afterKeyPress(screen, event);
            }
            return;
        }
        InputConstants.Key key = InputConstants.getKey(event);
        KeyMapping.set(key, action != GLFW.GLFW_RELEASE);
        if (action == GLFW.GLFW_PRESS) KeyMapping.click(key);
    }
}
