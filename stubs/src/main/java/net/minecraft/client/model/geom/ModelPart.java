// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

/** A baked model part: its cubes, children and pose values; nothing is drawn. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** The named child; a part without it gives an empty part. */
    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        return child != null ? child : new ModelPart(List.of(), Map.of());
    }

    public Map<String, ModelPart> children() {
        return children;
    }

    public List<Cube> cubes() {
        return cubes;
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    /** One box of a part. */
    public record Cube(int texU, int texV, float minX, float minY, float minZ, float width, float height,
            float depth, boolean mirror) {
    }
}
