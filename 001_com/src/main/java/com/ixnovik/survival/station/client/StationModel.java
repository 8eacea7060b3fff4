/*
 * Wraps a baked station model and animates it, working either as the base pass or as the light
 * pass. The constructor resolves each part path listed for the station kind and keys the part by
 * its last path segment, so a repeated leaf name overwrites the earlier part. In the light pass
 * only parts named "led…" draw and the root itself is skipped. setupAnim then sets LED visibility,
 * flame scaling, drum spin and bellows motion from the render state.
 */
package com.ixnovik.survival.station.client;

import com.ixnovik.survival.station.StationKind;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

public final class StationModel extends Model<StationRenderState> {
    private final Map<String, ModelPart> parts = new HashMap<>();
    private final boolean lightPass;

    public StationModel(ModelPart root, StationKind kind, boolean lightPass) {
        super(root, RenderTypes::entityCutout);
        this.lightPass = lightPass;
        for (String path : StationLayers.paths(kind.id())) {
            ModelPart part = root;
            // Walks the path one child per segment; a missing child throws from getChild.
            for (String segment : path.split("/")) part = part.getChild(segment);
            String name = path.substring(path.lastIndexOf('/') + 1);
            parts.put(name, part);
            boolean emissive = name.startsWith("led");
            // skipDraw is set only in the light pass; base-pass parts keep their default drawing.
            if (lightPass) part.skipDraw = !emissive;
        }
        if (lightPass) root.skipDraw = true;
    }

    @Override
    public void setupAnim(StationRenderState state) {
        super.setupAnim(state);
        ModelPart drum = parts.get("drum");
        // The drum turns 0.095 rad per tick of state.time, wrapped at two pi, and is reset to 0
        // when the station is not working.
        if (drum != null) drum.xRot = state.working ? state.time * 0.095F % Mth.TWO_PI : 0.0F;
        for (var entry : parts.entrySet()) {
            String name = entry.getKey();
            if (name.startsWith("led")) {
                // The light pass shows every LED part while lit; the base pass shows
                // only coal and liquid LEDs, and only while the station is unlit.
                boolean alwaysOn = name.startsWith("led_coals") || name.contains("liq");
                entry.getValue().visible = lightPass ? state.lit : (!state.lit && alwaysOn);
            }
        }
        if (lightPass) {
            // Flames scale only in the light pass. The first flame's yScale swings between 0.55
            // and 1.05.
            ModelPart flame = parts.get("led_flame"); if (flame != null) flame.yScale = 0.80F + 0.25F * Mth.sin(state.time * 0.9F);
            ModelPart flame2 = parts.get("led_flame2"); if (flame2 != null) flame2.yScale = 0.85F + 0.20F * Mth.sin(state.time * 1.3F + 1.0F);
            ModelPart burnerFlame = parts.get("led_burner_flame"); if (burnerFlame != null) burnerFlame.yScale = 0.85F + 0.20F * Mth.sin(state.time * 1.7F);
        }
        ModelPart bellows = parts.get("bellows_top");
        // This adds onto the pose set by super.setupAnim, so the bellows rock between 0 and
        // 0.12217305 rad (7 degrees) while working.
        if (bellows != null && state.working) bellows.xRot += 0.12217305F * (0.5F + 0.5F * Mth.sin(state.time * 0.35F));
    }
}
