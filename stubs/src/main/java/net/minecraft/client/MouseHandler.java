// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

/** Mouse buttons reaching the key mappings. */
public class MouseHandler {
    /**
     * A mouse button event (the window's callback): with no screen open, its button's mappings are
     * held down (a press also clicks them) or let go.
     */
    public void onButton(long window, MouseButtonInfo info, int action) {
        if (Minecraft.getInstance().screen != null) return;
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(info.button());
        KeyMapping.set(key, action != GLFW.GLFW_RELEASE);
        if (action == GLFW.GLFW_PRESS) KeyMapping.click(key);
    }
}
