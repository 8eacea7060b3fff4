// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** Draws one kind of picture-in-picture state into its own texture; the stand-in draws nothing. */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    protected PictureInPictureRenderer() {
    }

    public abstract Class<T> getRenderStateClass();

    public void prepare(T state, GuiRenderState guiState, FeatureRenderDispatcher dispatcher, int guiScale) {
        if (!textureIsReadyToBlit(state)) {
            renderToTexture(state, new PoseStack(), new SubmitNodeCollector() {
            });
        }
    }

    protected boolean textureIsReadyToBlit(T state) {
        return false;
    }

    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector);

    protected abstract String getTextureLabel();

    @Override
    public void close() {
    }
}
