// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** What a frame of the interface holds: the elements and picture-in-picture states added to it. */
public class GuiRenderState {
    private final List<GuiElementRenderState> guiElements = new ArrayList<>();
    private final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState element) {
        guiElements.add(element);
    }

    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        picturesInPicture.add(state);
    }

}
