/*
 * Builds the box geometry of three station models (forge, cement mixer, chemistry bench) as
 * Minecraft LayerDefinitions, and lists the part hierarchy of each as path strings. A layer id
 * string drives both entry points: create dispatches to one builder method, and paths returns
 * slash-joined chains of child names that mirror the addOrReplaceChild nesting inside that
 * builder. Nothing is cached or shared between calls, so every call constructs a fresh
 * MeshDefinition or array. The two switches must stay in step: a child added, renamed or
 * re-parented in a builder needs the matching entry changed in paths, or the list stops describing
 * the mesh.
 */
package com.ixnovik.survival.station.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Layer definitions for the station block models.
 * <p>
 * Round parts are built from two crossed boxes plus a "_d" child that repeats the cross
 * rotated 45° about Y, which approximates a cylinder.
 */
public final class StationLayers {

    /**
     * The class only holds static builders, so it is never instantiated.
     */
    private StationLayers() {}

    /** Layer id -> paths of all parts of that layer; empty for an unknown id. */
    public static String[] paths(final String layerId) {
        // Switching on a String throws NullPointerException for a null id before any case is
        // tested. Every call allocates a new array, so a caller that edits the result cannot
        // change what later calls return.
        return switch (layerId) {
            // Each entry walks from the root through child names joined by "/", for example
            // "drum_pivot/drum/drum_s3/drum_b2_3" is the b2 plate under segment 3 of the spinning
            // drum. A parent always appears before its children. Parts in "handrad" and
            // "drum_pivot" are nested, so turning those parents moves everything listed under
            // them.
            case "cement_mixer" -> new String[]{
                    "leg_v_rad", "leg_v_fuss", "brace_v", "leg_h_rad", "leg_h_fuss", "brace_h",
                    "body", "handle",
                    "wheel_v_r0", "wheel_v_r1", "wheel_v_r2", "wheel_v_r3",
                    "wheel_h_r0", "wheel_h_r1", "wheel_h_r2", "wheel_h_r3",
                    "hub_v_r0", "hub_v_r1", "hub_h_r0", "hub_h_r1",
                    "handrad",
                    "handrad/handrad_k0", "handrad/handrad_k1", "handrad/handrad_k2", "handrad/handrad_k3",
                    "handrad/handrad_k4", "handrad/handrad_k5", "handrad/handrad_k6", "handrad/handrad_k7",
                    "handrad/handrad_k8", "handrad/handrad_k9", "handrad/handrad_k10", "handrad/handrad_k11",
                    "handrad/handrad_k12", "handrad/handrad_k13", "handrad/handrad_k14", "handrad/handrad_k15",
                    "handrad/handrad_s0", "handrad/handrad_s1", "handrad/handrad_s2", "handrad/handrad_s3",
                    "drum_pivot",
                    "drum_pivot/drum",
                    "drum_pivot/drum/drum_s0", "drum_pivot/drum/drum_s1", "drum_pivot/drum/drum_s2", "drum_pivot/drum/drum_s3",
                    "drum_pivot/drum/drum_s4", "drum_pivot/drum/drum_s5", "drum_pivot/drum/drum_s6", "drum_pivot/drum/drum_s7",
                    "drum_pivot/drum/drum_s8", "drum_pivot/drum/drum_s9", "drum_pivot/drum/drum_s10", "drum_pivot/drum/drum_s11",
                    "drum_pivot/drum/drum_s12", "drum_pivot/drum/drum_s13", "drum_pivot/drum/drum_s14", "drum_pivot/drum/drum_s15",
                    "drum_pivot/drum/drum_s0/drum_b0_0", "drum_pivot/drum/drum_s0/drum_b2_0",
                    "drum_pivot/drum/drum_s1/drum_b0_1", "drum_pivot/drum/drum_s1/drum_b2_1",
                    "drum_pivot/drum/drum_s2/drum_b0_2", "drum_pivot/drum/drum_s2/drum_b2_2",
                    "drum_pivot/drum/drum_s3/drum_b0_3", "drum_pivot/drum/drum_s3/drum_b2_3",
                    "drum_pivot/drum/drum_s4/drum_b0_4", "drum_pivot/drum/drum_s4/drum_b2_4",
                    "drum_pivot/drum/drum_s5/drum_b0_5", "drum_pivot/drum/drum_s5/drum_b2_5",
                    "drum_pivot/drum/drum_s6/drum_b0_6", "drum_pivot/drum/drum_s6/drum_b2_6",
                    "drum_pivot/drum/drum_s7/drum_b0_7", "drum_pivot/drum/drum_s7/drum_b2_7",
                    "drum_pivot/drum/drum_s8/drum_b0_8", "drum_pivot/drum/drum_s8/drum_b2_8",
                    "drum_pivot/drum/drum_s9/drum_b0_9", "drum_pivot/drum/drum_s9/drum_b2_9",
                    "drum_pivot/drum/drum_s10/drum_b0_10", "drum_pivot/drum/drum_s10/drum_b2_10",
                    "drum_pivot/drum/drum_s11/drum_b0_11", "drum_pivot/drum/drum_s11/drum_b2_11",
                    "drum_pivot/drum/drum_s12/drum_b0_12", "drum_pivot/drum/drum_s12/drum_b2_12",
                    "drum_pivot/drum/drum_s13/drum_b0_13", "drum_pivot/drum/drum_s13/drum_b2_13",
                    "drum_pivot/drum/drum_s14/drum_b0_14", "drum_pivot/drum/drum_s14/drum_b2_14",
                    "drum_pivot/drum/drum_s15/drum_b0_15", "drum_pivot/drum/drum_s15/drum_b2_15",
                    "drum_pivot/drum/drum_lager_r0", "drum_pivot/drum/drum_lager_r1", "drum_pivot/drum/drum_lager_r2", "drum_pivot/drum/drum_lager_r3",
                    "drum_pivot/drum/drum_boden_r0", "drum_pivot/drum/drum_boden_r1", "drum_pivot/drum/drum_boden_r2", "drum_pivot/drum/drum_boden_r3",
                    "drum_pivot/drum/drum_kranz_w0", "drum_pivot/drum/drum_kranz_w1", "drum_pivot/drum/drum_kranz_w2", "drum_pivot/drum/drum_kranz_w3",
                    "drum_pivot/drum/drum_kranz_w4", "drum_pivot/drum/drum_kranz_w5", "drum_pivot/drum/drum_kranz_w6", "drum_pivot/drum/drum_kranz_w7",
                    "drum_pivot/drum/drum_kranz_w8", "drum_pivot/drum/drum_kranz_w9", "drum_pivot/drum/drum_kranz_w10", "drum_pivot/drum/drum_kranz_w11",
                    "drum_pivot/drum/drum_kranz_w12", "drum_pivot/drum/drum_kranz_w13", "drum_pivot/drum/drum_kranz_w14", "drum_pivot/drum/drum_kranz_w15",
                    "drum_pivot/drum/drum_lippe_w0", "drum_pivot/drum/drum_lippe_w1", "drum_pivot/drum/drum_lippe_w2", "drum_pivot/drum/drum_lippe_w3",
                    "drum_pivot/drum/drum_lippe_w4", "drum_pivot/drum/drum_lippe_w5", "drum_pivot/drum/drum_lippe_w6", "drum_pivot/drum/drum_lippe_w7",
                    "drum_pivot/drum/drum_lippe_w8", "drum_pivot/drum/drum_lippe_w9", "drum_pivot/drum/drum_lippe_w10", "drum_pivot/drum/drum_lippe_w11",
                    "drum_pivot/drum/drum_lippe_w12", "drum_pivot/drum/drum_lippe_w13", "drum_pivot/drum/drum_lippe_w14", "drum_pivot/drum/drum_lippe_w15",
                    "drum_pivot/drum/drum_schaufel0", "drum_pivot/drum/drum_schaufel1", "drum_pivot/drum/drum_schaufel2"
            };
            // The "_d" entries sit one level under the part whose cross they repeat, because the
            // builder adds them as children of that part rather than of the root.
            case "forge" -> new String[]{
                    "body", "led_coals", "led_coals_back",
                    "crucible", "crucible/crucible_body", "crucible/crucible_body/crucible_body_d",
                    "led_melt",
                    "led_flame", "led_flame2",
                    "hood", "hood/chimney", "hood/chimney/chimney_d",
                    "bellows", "bellows/bellows_top", "tools"
            };
            // Liquid parts ("_liq", "_l") are listed as root-level siblings of their containers,
            // not under them, matching the builder, so each liquid can be posed or hidden
            // independently of its glass.
            case "chemistry_bench" -> new String[]{
                    "table", "back",
                    "jar0", "jar0/jar0_d", "jar0_liq", "jar0_liq/jar0_liq_d",
                    "jar1", "jar1/jar1_d", "jar1_liq", "jar1_liq/jar1_liq_d",
                    "jar2", "jar2/jar2_d", "jar2_liq", "jar2_liq/jar2_liq_d",
                    "jar3", "jar3/jar3_d", "jar3_liq", "jar3_liq/jar3_liq_d",
                    "jar4", "jar4/jar4_d", "jar4_liq", "jar4_liq/jar4_liq_d",
                    "stand", "burner", "burner/burner_d", "led_burner_flame",
                    "flask", "flask/flask_d", "flask_neck", "flask_neck/flask_neck_d", "led_flask_liq", "led_flask_liq/led_flask_liq_d",
                    "condenser", "condenser/cond_tube", "condenser/cond_tube/cond_tube_d",
                    "beaker", "beaker/beaker_d", "beaker_liq", "beaker_liq/beaker_liq_d",
                    "tube0", "tube0/tube0_d", "tube0_l", "tube0_l/tube0_l_d",
                    "tube1", "tube1/tube1_d", "tube1_l", "tube1_l/tube1_l_d",
                    "tube2", "tube2/tube2_d", "tube2_l", "tube2_l/tube2_l_d",
                    "tube3", "tube3/tube3_d", "tube3_l", "tube3_l/tube3_l_d",
                    "mortar", "mortar/mortar_d", "pestle"
            };
            // An unknown id yields an empty array here, while create throws for the same id, so
            // paths can be probed with any id without an exception.
            default -> new String[0];
        };
    }

    /**
     * Dispatches a layer id to its builder. Each call rebuilds the full mesh from scratch, so a
     * caller that needs the definition repeatedly has to hold on to the result itself.
     */
    public static LayerDefinition create(final String layerId) {
        return switch (layerId) {
            case "forge" -> forge();
            case "cement_mixer" -> cementMixer();
            case "chemistry_bench" -> chemistryBench();
            // Unknown ids fail with IllegalArgumentException carrying the raw id as the message; a
            // null id never reaches this line because the switch throws NullPointerException
            // first.
            default -> throw new IllegalArgumentException(layerId);
        };
    }

    /**
     * Parts added with PartPose.ZERO place their boxes in absolute model coordinates, while parts
     * that are rotated or repeated get an offset pivot with boxes centred on it, so a rotation
     * turns them about their own axis. Returns a 256 by 128 textured layer.
     */
    public static LayerDefinition forge() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The boxes stack into a frame: a 32 by 16 base slab at y 0 to 2, a block at y 2 to 6,
        // side walls at x 8.5 to 13.5 and 26.5 to 31.5 for y 6 to 14, a back wall at z 9 to 15
        // between them, and a top at y 14 to 19. That leaves an open pocket at x 13.5 to 26.5, z 1
        // to 9, y 6 to 14, floored by the thin plate at y 5.9 to 6.08.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(153, 0).addBox(0F, 0F, 0F, 32, 2, 16)
                .texOffs(0, 23).addBox(8.5F, 2F, 1F, 23, 4, 14)
                .texOffs(0, 0).addBox(8.5F, 6F, 1F, 5, 8, 14)
                .texOffs(39, 0).addBox(26.5F, 6F, 1F, 5, 8, 14)
                .texOffs(78, 0).addBox(8.5F, 14F, 1F, 23, 5, 14)
                .texOffs(37, 42).addBox(13.5F, 6F, 9F, 13, 8, 6)
                .texOffs(96, 58).addBox(13.5F, 5.9F, 0.92F, 13, 0.18F, 8.16F)
                .texOffs(199, 70).addBox(12.5F, 13.2F, 0.4F, 15, 1.2F, 1.2F)
                .texOffs(75, 23).addBox(8.2F, 1.92F, 0.6F, 0.8F, 17.16F, 0.8F)
                .texOffs(80, 23).addBox(31F, 1.92F, 0.6F, 0.8F, 17.16F, 0.8F)
                .texOffs(155, 70).addBox(16F, 2.6F, 0.5F, 8, 3, 0.6F)
                .texOffs(240, 70).addBox(22.8F, 3.6F, 0.0F, 0.6F, 1, 0.6F),
                PartPose.ZERO);

        // Spans x 14 to 26, z 2 to 9, y 6 to 7.6, so it lies on the floor of the pocket left open
        // in the body.
        root.addOrReplaceChild("led_coals", CubeListBuilder.create()
                .texOffs(140, 58).addBox(14F, 6F, 2F, 12, 1.6F, 7),
                PartPose.ZERO);

        // Reaches from z 5.92 to 9.08, so its rear face sits 0.08 inside the back wall face at z 9
        // and no gap shows between them.
        root.addOrReplaceChild("led_coals_back", CubeListBuilder.create()
                .texOffs(109, 70).addBox(15F, 7.4F, 5.92F, 10, 1.2F, 3.16F),
                PartPose.ZERO);

        // "crucible" is an empty group at the origin; the body pivot is (20, 9.2, 5), the centre
        // of the pocket in x (13.5 to 26.5) and z (1 to 9). Box thickness is width times 0.414,
        // for example 4.8 × 0.414 = 1.9872, so together with the 45° child the four boxes fill a
        // regular octagon whose flat sides lie 2.4 from the axis. Box heights step 3.76, 3.92,
        // 4.08, 4.24, so no two boxes share a top or bottom plane; coplanar faces of overlapping
        // boxes flicker when rendered.
        root.addOrReplaceChild("crucible", CubeListBuilder.create(), PartPose.ZERO)
                .addOrReplaceChild("crucible_body",
                        CubeListBuilder.create()
                                .texOffs(61, 70).addBox(-2.4F, -1.88F, -0.9936F, 4.8F, 3.76F, 1.9872F)
                                .texOffs(179, 58).addBox(-0.9936F, -1.96F, -2.4F, 1.9872F, 3.92F, 4.8F),
                        PartPose.offset(20F, 9.2F, 5F))
                .addOrReplaceChild("crucible_body_d",
                        CubeListBuilder.create()
                                .texOffs(46, 70).addBox(-2.4F, -2.04F, -0.9936F, 4.8F, 4.08F, 1.9872F)
                                .texOffs(41, 58).addBox(-0.9936F, -2.12F, -2.4F, 1.9872F, 4.24F, 4.8F),
                        PartPose.offsetAndRotation(0F, 0F, 0F, 0F, 0.7854F, 0F));

        // Covers x 18.2 to 21.8 and z 3.2 to 6.8, centred on the crucible axis (20, 5), at y 10.6
        // to 11.0, just below the first crucible box top at 9.2 + 1.88 = 11.08.
        root.addOrReplaceChild("led_melt", CubeListBuilder.create()
                .texOffs(174, 70).addBox(18.2F, 10.6F, 3.2F, 3.6F, 0.4F, 3.6F),
                PartPose.ZERO);

        // two flame planes, the second turned 22.5° about Y
        root.addOrReplaceChild("led_flame", CubeListBuilder.create()
                .texOffs(76, 70).addBox(-5.08F, 0F, 0F, 10.16F, 5, 0.01F),
                PartPose.offset(20F, 7.5F, 6F));
        // Both flame planes pivot at x 20, the crucible axis, and their boxes start at local y 0,
        // so each rises from y 7.5 upward. The depth of 0.01 makes them flat sheets; this second
        // one is narrower (8 versus 10.16) and set 2.5 nearer the front (z 3.5 versus 6).
        root.addOrReplaceChild("led_flame2", CubeListBuilder.create()
                .texOffs(137, 70).addBox(-4F, 0F, 0F, 8, 4, 0.01F),
                PartPose.offsetAndRotation(20F, 7.5F, 3.5F, 0F, 0.3927F, 0F));

        // Steps up from y 19 to 26.5 in three ever smaller boxes; the fourth box, at y 31 to 32
        // and centred on (20, 8), caps the chimney. The returned part is kept because the chimney
        // is attached beneath it.
        PartDefinition hood = root.addOrReplaceChild("hood", CubeListBuilder.create()
                .texOffs(85, 23).addBox(7.5F, 19F, 0F, 25, 2, 16)
                .texOffs(168, 23).addBox(10.5F, 21F, 2F, 19, 3, 12)
                .texOffs(0, 58).addBox(14F, 24F, 4F, 12, 2.5F, 8)
                .texOffs(0, 70).addBox(16.6F, 31F, 4.6F, 6.8F, 1F, 6.8F),
                PartPose.ZERO);
        // The hood has a zero pose, so this offset (20, 29.25, 8) is also the absolute pivot. The
        // first box spans y 26 to 32.5, starting inside the top hood box (which ends at 26.5) and
        // running through the cap at 31 to 32. Thickness 2.1528 = 5.2 × 0.414 gives the same
        // octagon cross-section as the crucible.
        PartDefinition chimney = hood.addOrReplaceChild("chimney", CubeListBuilder.create()
                .texOffs(194, 58).addBox(-2.6F, -3.25F, -1.0764F, 5.2F, 6.5F, 2.1528F)
                .texOffs(219, 42).addBox(-1.0764F, -3.33F, -2.6F, 2.1528F, 6.66F, 5.2F),
                PartPose.offset(20F, 29.25F, 8F));
        // Continues the height steps of the chimney boxes (6.5, 6.66, then 6.82, 6.98), keeping
        // every top and bottom face on its own plane.
        chimney.addOrReplaceChild("chimney_d", CubeListBuilder.create()
                .texOffs(210, 58).addBox(-2.6F, -3.41F, -1.0764F, 5.2F, 6.82F, 2.1528F)
                .texOffs(203, 42).addBox(-1.0764F, -3.49F, -2.6F, 2.1528F, 6.98F, 5.2F),
                PartPose.offsetAndRotation(0F, 0F, 0F, 0F, 0.7854F, 0F));

        // Four 1.6 square legs at the corners rise from y 2 to 10, with a shelf at y 4.5 and a
        // board at y 10 to 11; the box above spans x 0.6 to 7.4, y 11 to 14.2, z 2.5 to 13.5. The
        // returned part is kept so the lid can hang from it.
        PartDefinition bellows = root.addOrReplaceChild("bellows", CubeListBuilder.create()
                .texOffs(56, 58).addBox(0.6F, 2F, 2F, 1.6F, 8, 1.6F)
                .texOffs(64, 58).addBox(5.6F, 2F, 2F, 1.6F, 8, 1.6F)
                .texOffs(72, 58).addBox(0.6F, 2F, 12.4F, 1.6F, 8, 1.6F)
                .texOffs(80, 58).addBox(5.6F, 2F, 12.4F, 1.6F, 8, 1.6F)
                .texOffs(76, 42).addBox(0.2F, 4.5F, 1.92F, 7.6F, 1, 12.16F)
                .texOffs(117, 42).addBox(0F, 10F, 1.5F, 8, 1, 13)
                .texOffs(0, 42).addBox(0.6F, 11F, 2.5F, 6.8F, 3.2F, 11)
                .texOffs(190, 70).addBox(3.2F, 11.5F, 13.5F, 1.6F, 1.6F, 2.2F)
                .texOffs(244, 70).addBox(3.6F, 11.8F, 14.5F, 0.8F, 0.8F, 1F)
                .texOffs(249, 70).addBox(7.8F, 11.8F, 7.2F, 0.4F, 0.9F, 0.9F),
                PartPose.ZERO);
        // The pivot (4, 14.2, 13.5) lies on the rear top edge of the box below; the lid box runs
        // from local z −12 to 1, that is z 1.5 to 14.5, matching the board at y 10, and the thin
        // bar reaches to z −1.5 past the front. A rotation of −0.1396 rad, about 8°, about X tilts
        // the lid about that edge.
        bellows.addOrReplaceChild("bellows_top", CubeListBuilder.create()
                .texOffs(160, 42).addBox(-4F, 0F, -12F, 8, 1, 13)
                .texOffs(29, 70).addBox(-0.8F, 1F, -15F, 1.6F, 1.4F, 6),
                PartPose.offsetAndRotation(4F, 14.2F, 13.5F, -0.1396F, 0F, 0F));

        // All boxes sit at x 30.8 to 32 along the right side, inside the 32 wide footprint of the
        // body slab, in absolute coordinates.
        root.addOrReplaceChild("tools", CubeListBuilder.create()
                .texOffs(88, 58).addBox(31.2F, 9F, 0.2F, 0.68F, 9, 0.6F)
                .texOffs(92, 58).addBox(31.2F, 9F, 1.2F, 0.68F, 9, 0.6F)
                .texOffs(233, 70).addBox(30.8F, 17.5F, 0.3F, 1.2F, 0.8F, 1.6F)
                .texOffs(98, 70).addBox(31F, 5F, 3F, 0.8F, 1.6F, 4)
                .texOffs(226, 58).addBox(31.2F, 6.4F, 4.6F, 0.5F, 8, 0.8F),
                PartPose.ZERO);

        // UV offsets above must fit inside this 256 by 128 texture; the largest used is v 70.
        return LayerDefinition.create(mesh, 256, 128);
    }

    /**
     * Builds the bench as a table and back panel, five jars on a shelf, a burner under a flask, a
     * condenser, a beaker, four test tubes and a mortar. Round items use the crossed-box pattern
     * with thickness width × 0.414, and every liquid is its own root-level part placed inside its
     * container. Returns a 256 by 128 textured layer.
     */
    public static LayerDefinition chemistryBench() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // A slab at y 0 to 1, the cabinet body at y 1 to 14, and a top at y 14 to 15.2. The fronts
        // form three columns starting at x 1.5, 11.8 and 22.1, each 9.6 wide with a panel at y 2
        // to 10.5 and a lower one at y 11 to 13.5; the small boxes at z 0.4 stand 0.6 proud of
        // those fronts.
        root.addOrReplaceChild("table", CubeListBuilder.create()
                .texOffs(0, 28).addBox(0F, 0F, 1F, 32, 1, 15)
                .texOffs(0, 0).addBox(0.5F, 1F, 1.5F, 31, 13, 14)
                .texOffs(131, 28).addBox(1.5F, 2F, 1F, 9.6F, 8.5F, 0.6F)
                .texOffs(136, 73).addBox(9.1F, 7F, 0.4F, 1.2F, 0.6F, 0.6F)
                .texOffs(22, 68).addBox(1.5F, 11F, 1F, 9.6F, 2.5F, 0.6F)
                .texOffs(141, 73).addBox(5.5F, 11.9F, 0.4F, 1.6F, 0.6F, 0.6F)
                .texOffs(153, 28).addBox(11.8F, 2F, 1F, 9.6F, 8.5F, 0.6F)
                .texOffs(147, 73).addBox(12.8F, 7F, 0.4F, 1.2F, 0.6F, 0.6F)
                .texOffs(44, 68).addBox(11.8F, 11F, 1F, 9.6F, 2.5F, 0.6F)
                .texOffs(152, 73).addBox(15.8F, 11.9F, 0.4F, 1.6F, 0.6F, 0.6F)
                .texOffs(175, 28).addBox(22.1F, 2F, 1F, 9.6F, 8.5F, 0.6F)
                .texOffs(158, 73).addBox(29.7F, 7F, 0.4F, 1.2F, 0.6F, 0.6F)
                .texOffs(66, 68).addBox(22.1F, 11F, 1F, 9.6F, 2.5F, 0.6F)
                .texOffs(163, 73).addBox(26.1F, 11.9F, 0.4F, 1.6F, 0.6F, 0.6F)
                .texOffs(160, 0).addBox(0F, 14F, 0.5F, 32, 1.2F, 15.5F),
                PartPose.ZERO);

        // A 2 thick panel at z 14 to 16 rises from y 15.2, the table top, to 32; the shelf at y 24
        // to 24.8 sticks out to z 9.5, and two 3 high brackets under its ends reach up to y 24.
        root.addOrReplaceChild("back", CubeListBuilder.create()
                .texOffs(91, 0).addBox(0F, 15.2F, 14F, 32, 16.8F, 2F)
                .texOffs(0, 54).addBox(0F, 24F, 9.5F, 32, 0.8F, 4.5F)
                .texOffs(88, 68).addBox(0.5F, 21F, 13.5F, 1, 3, 0.5F)
                .texOffs(92, 68).addBox(30.5F, 21F, 13.5F, 1, 3, 0.5F),
                PartPose.ZERO);

        // Jars stand at x 3, 9, 15, 21, 27, six apart; the centre y 26.6 minus the half-height 1.8
        // puts each jar bottom at 24.8, the shelf top, and z 11.8 lies within the shelf depth 9.5
        // to 14. Thickness 1.242 = 3 × 0.414.
        PartDefinition j0 = root.addOrReplaceChild("jar0", CubeListBuilder.create()
                .texOffs(103, 61).addBox(-1.5F, -1.8F, -0.621F, 3, 3.6F, 1.242F)
                .texOffs(65, 45).addBox(-0.621F, -1.88F, -1.5F, 1.242F, 3.76F, 3),
                PartPose.offset(3, 26.6F, 11.8F));
        // The rotated copy extends the height steps of the jar (3.6, 3.76, then 3.92, 4.08), so
        // the four boxes never share a top or bottom plane.
        j0.addOrReplaceChild("jar0_d", CubeListBuilder.create()
                .texOffs(74, 54).addBox(-1.5F, -1.96F, -0.621F, 3, 3.92F, 1.242F)
                .texOffs(0, 45).addBox(-0.621F, -2.04F, -1.5F, 1.242F, 4.08F, 3),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        // Kept out of the jar hierarchy, so it can be handled without affecting the glass. Its
        // centre y 26 and half-height 1.1 give 24.9 to 27.1, inside the jar span 24.8 to 28.4, and
        // its 2.8 width sits within the jar's 3.
        root.addOrReplaceChild("jar0_liq", CubeListBuilder.create()
                .texOffs(96, 68).addBox(-1.4F, -1.1F, -0.5796F, 2.8F, 2.2F, 1.1592F)
                .texOffs(84, 54).addBox(-0.5796F, -1.18F, -1.4F, 1.1592F, 2.36F, 2.8F),
                PartPose.offset(3, 26, 11.8F));
        // getChild only finds the liquid because the previous statement already added it; swapping
        // the two statements breaks the lookup. The child starts its own height steps at 2.52 and
        // 2.68.
        root.getChild("jar0_liq").addOrReplaceChild("jar0_liq_d", CubeListBuilder.create()
                .texOffs(105, 68).addBox(-1.4F, -1.26F, -0.5796F, 2.8F, 2.52F, 1.1592F)
                .texOffs(93, 54).addBox(-0.5796F, -1.34F, -1.4F, 1.1592F, 2.68F, 2.8F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));

        // Repeats the jar0 pattern six units to the right; only the x offset and the texture
        // offsets change, so a size edit has to be made in all five jars and their liquids.
        PartDefinition j1 = root.addOrReplaceChild("jar1", CubeListBuilder.create()
                .texOffs(113, 61).addBox(-1.5F, -1.8F, -0.621F, 3, 3.6F, 1.242F)
                .texOffs(75, 45).addBox(-0.621F, -1.88F, -1.5F, 1.242F, 3.76F, 3),
                PartPose.offset(9, 26.6F, 11.8F));
        j1.addOrReplaceChild("jar1_d", CubeListBuilder.create()
                .texOffs(102, 54).addBox(-1.5F, -1.96F, -0.621F, 3, 3.92F, 1.242F)
                .texOffs(10, 45).addBox(-0.621F, -2.04F, -1.5F, 1.242F, 4.08F, 3),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        root.addOrReplaceChild("jar1_liq", CubeListBuilder.create()
                .texOffs(114, 68).addBox(-1.4F, -1.1F, -0.5796F, 2.8F, 2.2F, 1.1592F)
                .texOffs(112, 54).addBox(-0.5796F, -1.18F, -1.4F, 1.1592F, 2.36F, 2.8F),
                PartPose.offset(9, 26, 11.8F));
        root.getChild("jar1_liq").addOrReplaceChild("jar1_liq_d", CubeListBuilder.create()
                .texOffs(123, 68).addBox(-1.4F, -1.26F, -0.5796F, 2.8F, 2.52F, 1.1592F)
                .texOffs(121, 54).addBox(-0.5796F, -1.34F, -1.4F, 1.1592F, 2.68F, 2.8F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));

        // Third jar, at x 15, the middle of the 32 wide bench.
        PartDefinition j2 = root.addOrReplaceChild("jar2", CubeListBuilder.create()
                .texOffs(123, 61).addBox(-1.5F, -1.8F, -0.621F, 3, 3.6F, 1.242F)
                .texOffs(85, 45).addBox(-0.621F, -1.88F, -1.5F, 1.242F, 3.76F, 3),
                PartPose.offset(15, 26.6F, 11.8F));
        j2.addOrReplaceChild("jar2_d", CubeListBuilder.create()
                .texOffs(130, 54).addBox(-1.5F, -1.96F, -0.621F, 3, 3.92F, 1.242F)
                .texOffs(20, 45).addBox(-0.621F, -2.04F, -1.5F, 1.242F, 4.08F, 3),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        root.addOrReplaceChild("jar2_liq", CubeListBuilder.create()
                .texOffs(132, 68).addBox(-1.4F, -1.1F, -0.5796F, 2.8F, 2.2F, 1.1592F)
                .texOffs(140, 54).addBox(-0.5796F, -1.18F, -1.4F, 1.1592F, 2.36F, 2.8F),
                PartPose.offset(15, 26, 11.8F));
        root.getChild("jar2_liq").addOrReplaceChild("jar2_liq_d", CubeListBuilder.create()
                .texOffs(141, 68).addBox(-1.4F, -1.26F, -0.5796F, 2.8F, 2.52F, 1.1592F)
                .texOffs(149, 54).addBox(-0.5796F, -1.34F, -1.4F, 1.1592F, 2.68F, 2.8F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));

        // Fourth jar, at x 21.
        PartDefinition j3 = root.addOrReplaceChild("jar3", CubeListBuilder.create()
                .texOffs(133, 61).addBox(-1.5F, -1.8F, -0.621F, 3, 3.6F, 1.242F)
                .texOffs(95, 45).addBox(-0.621F, -1.88F, -1.5F, 1.242F, 3.76F, 3),
                PartPose.offset(21, 26.6F, 11.8F));
        j3.addOrReplaceChild("jar3_d", CubeListBuilder.create()
                .texOffs(158, 54).addBox(-1.5F, -1.96F, -0.621F, 3, 3.92F, 1.242F)
                .texOffs(30, 45).addBox(-0.621F, -2.04F, -1.5F, 1.242F, 4.08F, 3),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        root.addOrReplaceChild("jar3_liq", CubeListBuilder.create()
                .texOffs(150, 68).addBox(-1.4F, -1.1F, -0.5796F, 2.8F, 2.2F, 1.1592F)
                .texOffs(168, 54).addBox(-0.5796F, -1.18F, -1.4F, 1.1592F, 2.36F, 2.8F),
                PartPose.offset(21, 26, 11.8F));
        root.getChild("jar3_liq").addOrReplaceChild("jar3_liq_d", CubeListBuilder.create()
                .texOffs(159, 68).addBox(-1.4F, -1.26F, -0.5796F, 2.8F, 2.52F, 1.1592F)
                .texOffs(177, 54).addBox(-0.5796F, -1.34F, -1.4F, 1.1592F, 2.68F, 2.8F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));

        // Last jar, at x 27; its left edge at 25.5 keeps a 1.5 gap from the fourth jar, the same
        // as between all neighbours.
        PartDefinition j4 = root.addOrReplaceChild("jar4", CubeListBuilder.create()
                .texOffs(143, 61).addBox(-1.5F, -1.8F, -0.621F, 3, 3.6F, 1.242F)
                .texOffs(105, 45).addBox(-0.621F, -1.88F, -1.5F, 1.242F, 3.76F, 3),
                PartPose.offset(27, 26.6F, 11.8F));
        j4.addOrReplaceChild("jar4_d", CubeListBuilder.create()
                .texOffs(186, 54).addBox(-1.5F, -1.96F, -0.621F, 3, 3.92F, 1.242F)
                .texOffs(40, 45).addBox(-0.621F, -2.04F, -1.5F, 1.242F, 4.08F, 3),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        root.addOrReplaceChild("jar4_liq", CubeListBuilder.create()
                .texOffs(168, 68).addBox(-1.4F, -1.1F, -0.5796F, 2.8F, 2.2F, 1.1592F)
                .texOffs(196, 54).addBox(-0.5796F, -1.18F, -1.4F, 1.1592F, 2.36F, 2.8F),
                PartPose.offset(27, 26, 11.8F));
        root.getChild("jar4_liq").addOrReplaceChild("jar4_liq_d", CubeListBuilder.create()
                .texOffs(177, 68).addBox(-1.4F, -1.26F, -0.5796F, 2.8F, 2.52F, 1.1592F)
                .texOffs(205, 54).addBox(-0.5796F, -1.34F, -1.4F, 1.1592F, 2.68F, 2.8F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));

        // The base plate spans y 15.2 to 15.8, resting on the table top. The rod at x 26.5 to 27.1
        // rises to 27.8, and the arm at y 22.2 to 22.7 runs from x 20.5 past the burner axis at
        // 23.5.
        root.addOrReplaceChild("stand", CubeListBuilder.create()
                .texOffs(115, 45).addBox(20F, 15.2F, 4F, 8, 0.6F, 6)
                .texOffs(95, 28).addBox(26.5F, 15.8F, 6.5F, 0.6F, 12, 0.6F)
                .texOffs(191, 73).addBox(20.5F, 22.2F, 6.2F, 6.68F, 0.5F, 0.5F),
                PartPose.ZERO);

        // The centre (23.5, 17.6, 7) and half-height 1.8 give y 15.8 to 19.4, so the burner stands
        // on the stand base plate top at 15.8. Thickness 0.828 = 2 × 0.414.
        PartDefinition burner = root.addOrReplaceChild("burner", CubeListBuilder.create()
                .texOffs(153, 61).addBox(-1f, -1.8F, -0.414F, 2.0F, 3.6F, 0.828F)
                .texOffs(214, 54).addBox(-0.414F, -1.88F, -1f, 0.828F, 3.76F, 2.0F),
                PartPose.offset(23.5f, 17.6F, 7F));
        burner.addOrReplaceChild("burner_d", CubeListBuilder.create()
                .texOffs(160, 61).addBox(-1f, -1.96F, -0.414F, 2.0F, 3.92F, 0.828F)
                .texOffs(144, 45).addBox(-0.414F, -2.04F, -1f, 0.828F, 4.08F, 2.0F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        // Starts at y 19.4, the burner top, and rises 2.2 to 21.6 as a flat 0.01 deep sheet on the
        // burner axis.
        root.addOrReplaceChild("led_burner_flame", CubeListBuilder.create()
                .texOffs(95, 73).addBox(-0.6F, 0F, 0F, 1.2F, 2.2F, 0.01F),
                PartPose.offset(23.5f, 19.4F, 7F));

        // The centre y 23.1 and half-height 1.7 give 21.4 to 24.8, so the flame tip at 21.6
        // reaches just inside the flask bottom. Thickness 2.1528 = 5.2 × 0.414.
        root.addOrReplaceChild("flask", CubeListBuilder.create()
                .texOffs(221, 54).addBox(-2.6F, -1.7F, -1.0764F, 5.2F, 3.4F, 2.1528F)
                .texOffs(227, 28).addBox(-1.0764F, -1.78F, -2.6F, 2.1528F, 3.56F, 5.2F),
                PartPose.offset(23.5f, 23.10F, 7F));
        root.getChild("flask").addOrReplaceChild("flask_d", CubeListBuilder.create()
                .texOffs(237, 54).addBox(-2.6F, -1.86F, -1.0764F, 5.2F, 3.72F, 2.1528F)
                .texOffs(197, 28).addBox(-1.0764F, -1.94F, -2.6F, 2.1528F, 3.88F, 5.2F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        // Spans y 24.8 to 27.2, so the neck begins exactly at the flask top and shares its axis
        // (23.5, 7).
        root.addOrReplaceChild("flask_neck", CubeListBuilder.create()
                .texOffs(186, 68).addBox(-0.8F, -1.2f, -0.3312F, 1.6F, 2.4F, 0.6624F)
                .texOffs(167, 61).addBox(-0.3312F, -1.28F, -0.8F, 0.6624F, 2.56F, 1.6F),
                PartPose.offset(23.5F, 26.0F, 7F));
        root.getChild("flask_neck").addOrReplaceChild("flask_neck_d", CubeListBuilder.create()
                .texOffs(192, 68).addBox(-0.8F, -1.36F, -0.3312F, 1.6F, 2.72F, 0.6624F)
                .texOffs(173, 61).addBox(-0.3312F, -1.44F, -0.8F, 0.6624F, 2.88F, 1.6F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        // Spans y 21.6 to 23.6 within the flask's 21.4 to 24.8, and its 4.8 width sits inside the
        // flask's 5.2.
        root.addOrReplaceChild("led_flask_liq", CubeListBuilder.create()
                .texOffs(198, 68).addBox(-2.4F, -1.0f, -0.9936F, 4.8F, 2.0F, 1.9872F)
                .texOffs(151, 45).addBox(-0.9936F, -1.08F, -2.4F, 1.9872F, 2.16F, 4.8F),
                PartPose.offset(23.5f, 22.6F, 7F));
        root.getChild("led_flask_liq").addOrReplaceChild("led_flask_liq_d", CubeListBuilder.create()
                .texOffs(179, 61).addBox(-2.4F, -1.16F, -0.9936F, 4.8F, 2.32F, 1.9872F)
                .texOffs(50, 45).addBox(-0.9936F, -1.24F, -2.4F, 1.9872F, 2.48F, 4.8F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));

        // condenser: four rings around a tilted tube
        PartDefinition cond = root.addOrReplaceChild("condenser", CubeListBuilder.create()
                .texOffs(213, 68).addBox(-1.4F, -3.5F, -1.4F, 2.8F, 0.5F, 2.8F)
                .texOffs(226, 68).addBox(-1.4F, -1.3F, -1.4F, 2.8F, 0.5F, 2.8F)
                .texOffs(239, 68).addBox(-1.4F, 0.9F, -1.4F, 2.8F, 0.5F, 2.8F)
                .texOffs(0, 73).addBox(-1.4F, 3.1F, -1.4F, 2.8F, 0.5F, 2.8F),
                PartPose.offsetAndRotation(12F, 21.0F, 6.8F, 0F, 0, -0.4363F));
        // Added with a zero pose, so the tube inherits the condenser pivot (12, 21, 6.8) and its
        // −0.4363 rad, about 25°, tilt about Z. The tube runs local y −5 to 5, beyond the four
        // rings at 2.2 spacing from −3.5 to 3.6. Thickness 0.9108 = 2.2 × 0.414.
        PartDefinition cond_tube = cond.addOrReplaceChild("cond_tube", CubeListBuilder.create()
                .texOffs(123, 28).addBox(-1.1F, -5.0F, -0.4554F, 2.2F, 10.0F, 0.9108F)
                .texOffs(99, 28).addBox(-0.4554F, -5.08F, -1.1F, 0.9108F, 10.16F, 2.2F),
                PartPose.ZERO);
        // Nested under the tilted tube, so its 45° Y turn happens around the tilted axis and the
        // cross-section stays round along the slope.
        cond_tube.addOrReplaceChild("cond_tube_d", CubeListBuilder.create()
                .texOffs(115, 28).addBox(-1.1F, -5.16F, -0.4554F, 2.2F, 10.32F, 0.9108F)
                .texOffs(107, 28).addBox(-0.4554F, -5.24F, -1.1F, 0.9108F, 10.48F, 2.2F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));

        // The centre (8.5, 17.3, 6.5) and half-height 2.1 give y 15.2 to 19.4, so the beaker
        // stands on the table top. Thickness 1.8216 = 4.4 × 0.414.
        root.addOrReplaceChild("beaker", CubeListBuilder.create()
                .texOffs(166, 45).addBox(-2.2F, -2.1F, -0.9108F, 4.4F, 4.2F, 1.8216F)
                .texOffs(243, 28).addBox(-0.9108F, -2.18F, -2.2F, 1.8216F, 4.36F, 4.4F),
                PartPose.offset(8.5f, 17.30F, 6.5F));
        root.getChild("beaker").addOrReplaceChild("beaker_d", CubeListBuilder.create()
                .texOffs(180, 45).addBox(-2.2F, -2.26F, -0.9108F, 4.4F, 4.52F, 1.8216F)
                .texOffs(213, 28).addBox(-0.9108F, -2.34F, -2.2F, 1.8216F, 4.68F, 4.4F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        // Spans y 15.3 to 17.1, 0.1 above the beaker bottom, and is 4.0 wide inside the 4.4 glass.
        root.addOrReplaceChild("beaker_liq", CubeListBuilder.create()
                .texOffs(13, 73).addBox(-2.0F, -0.9F, -0.828F, 4.0F, 1.8F, 1.656F)
                .texOffs(0, 61).addBox(-0.828F, -0.98F, -2.0F, 1.656F, 1.96F, 4.0F),
                PartPose.offset(8.5f, 16.20F, 6.5F));
        root.getChild("beaker_liq").addOrReplaceChild("beaker_liq_d", CubeListBuilder.create()
                .texOffs(26, 73).addBox(-2.0F, -1.06F, -0.828F, 4.0F, 2.12F, 1.656F)
                .texOffs(194, 45).addBox(-0.828F, -1.14F, -2.0F, 1.656F, 2.28F, 4.0F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));

        // test tubes, each with its own liquid part (*_l)
        PartDefinition t0 = root.addOrReplaceChild("tube0", CubeListBuilder.create()
                .texOffs(194, 61).addBox(-0.45F, -2.3F, -0.1863F, 0.9F, 4.6F, 0.3726F)
                .texOffs(13, 61).addBox(-0.1863F, -2.38F, -0.45F, 0.3726F, 4.76F, 0.9F),
                PartPose.offset(2.6F, 17.9F, 3.7F));
        // Tubes stand at x 2.6, 3.9, 5.2 and 6.5, 1.3 apart, each spanning y 15.6 to 20.2.
        // Thickness 0.3726 = 0.9 × 0.414, and the rotated child continues the height steps (4.6,
        // 4.76, 4.92, 5.08).
        t0.addOrReplaceChild("tube0_d", CubeListBuilder.create()
                .texOffs(17, 61).addBox(-0.45F, -2.46F, -0.1863F, 0.9F, 4.92F, 0.3726F)
                .texOffs(21, 61).addBox(-0.1863F, -2.54F, -0.45F, 0.3726F, 5.08F, 0.9F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        // Its centre y 16.8 and half-height 1.1 give 15.7 to 17.9, 0.1 above the tube bottom, with
        // a 0.84 width inside the 0.9 tube.
        root.addOrReplaceChild("tube0_l", CubeListBuilder.create()
                .texOffs(99, 73).addBox(-0.42F, -1.1F, -0.1739F, 0.84F, 2.2F, 0.3478F)
                .texOffs(39, 73).addBox(-0.1739F, -1.18F, -0.42F, 0.3478F, 2.36F, 0.84F),
                PartPose.offset(2.6F, 16.8F, 3.7F));
        root.getChild("tube0_l").addOrReplaceChild("tube0_l_d", CubeListBuilder.create()
                .texOffs(103, 73).addBox(-0.42F, -1.26F, -0.1739F, 0.84F, 2.52F, 0.3478F)
                .texOffs(43, 73).addBox(-0.1739F, -1.34F, -0.42F, 0.3478F, 2.68F, 0.84F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        // Second tube, 1.3 right of the first; only x and texture offsets differ.
        PartDefinition t1 = root.addOrReplaceChild("tube1", CubeListBuilder.create()
                .texOffs(198, 61).addBox(-0.45F, -2.3F, -0.1863F, 0.9F, 4.6F, 0.3726F)
                .texOffs(25, 61).addBox(-0.1863F, -2.38F, -0.45F, 0.3726F, 4.76F, 0.9F),
                PartPose.offset(3.9F, 17.9F, 3.7F));
        t1.addOrReplaceChild("tube1_d", CubeListBuilder.create()
                .texOffs(29, 61).addBox(-0.45F, -2.46F, -0.1863F, 0.9F, 4.92F, 0.3726F)
                .texOffs(33, 61).addBox(-0.1863F, -2.54F, -0.45F, 0.3726F, 5.08F, 0.9F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        root.addOrReplaceChild("tube1_l", CubeListBuilder.create()
                .texOffs(107, 73).addBox(-0.42F, -1.1F, -0.1739F, 0.84F, 2.2F, 0.3478F)
                .texOffs(47, 73).addBox(-0.1739F, -1.18F, -0.42F, 0.3478F, 2.36F, 0.84F),
                PartPose.offset(3.9F, 16.8F, 3.7F));
        root.getChild("tube1_l").addOrReplaceChild("tube1_l_d", CubeListBuilder.create()
                .texOffs(111, 73).addBox(-0.42F, -1.26F, -0.1739F, 0.84F, 2.52F, 0.3478F)
                .texOffs(51, 73).addBox(-0.1739F, -1.34F, -0.42F, 0.3478F, 2.68F, 0.84F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        // Third tube, at x 5.2.
        PartDefinition t2 = root.addOrReplaceChild("tube2", CubeListBuilder.create()
                .texOffs(202, 61).addBox(-0.45F, -2.3F, -0.1863F, 0.9F, 4.6F, 0.3726F)
                .texOffs(37, 61).addBox(-0.1863F, -2.38F, -0.45F, 0.3726F, 4.76F, 0.9F),
                PartPose.offset(5.2F, 17.9F, 3.7F));
        t2.addOrReplaceChild("tube2_d", CubeListBuilder.create()
                .texOffs(41, 61).addBox(-0.45F, -2.46F, -0.1863F, 0.9F, 4.92F, 0.3726F)
                .texOffs(45, 61).addBox(-0.1863F, -2.54F, -0.45F, 0.3726F, 5.08F, 0.9F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        root.addOrReplaceChild("tube2_l", CubeListBuilder.create()
                .texOffs(115, 73).addBox(-0.42F, -1.1F, -0.1739F, 0.84F, 2.2F, 0.3478F)
                .texOffs(55, 73).addBox(-0.1739F, -1.18F, -0.42F, 0.3478F, 2.36F, 0.84F),
                PartPose.offset(5.2F, 16.8F, 3.7F));
        root.getChild("tube2_l").addOrReplaceChild("tube2_l_d", CubeListBuilder.create()
                .texOffs(119, 73).addBox(-0.42F, -1.26F, -0.1739F, 0.84F, 2.52F, 0.3478F)
                .texOffs(59, 73).addBox(-0.1739F, -1.34F, -0.42F, 0.3478F, 2.68F, 0.84F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        // Fourth tube, at x 6.5; tube and liquid pairs have to keep equal x and z so each liquid
        // stays inside its glass.
        PartDefinition t3 = root.addOrReplaceChild("tube3", CubeListBuilder.create()
                .texOffs(206, 61).addBox(-0.45F, -2.3F, -0.1863F, 0.9F, 4.6F, 0.3726F)
                .texOffs(49, 61).addBox(-0.1863F, -2.38F, -0.45F, 0.3726F, 4.76F, 0.9F),
                PartPose.offset(6.5F, 17.9F, 3.7F));
        t3.addOrReplaceChild("tube3_d", CubeListBuilder.create()
                .texOffs(53, 61).addBox(-0.45F, -2.46F, -0.1863F, 0.9F, 4.92F, 0.3726F)
                .texOffs(57, 61).addBox(-0.1863F, -2.54F, -0.45F, 0.3726F, 5.08F, 0.9F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));
        root.addOrReplaceChild("tube3_l", CubeListBuilder.create()
                .texOffs(123, 73).addBox(-0.42F, -1.1F, -0.1739F, 0.84F, 2.2F, 0.3478F)
                .texOffs(63, 73).addBox(-0.1739F, -1.18F, -0.42F, 0.3478F, 2.36F, 0.84F),
                PartPose.offset(6.5F, 16.8F, 3.7F));
        root.getChild("tube3_l").addOrReplaceChild("tube3_l_d", CubeListBuilder.create()
                .texOffs(127, 73).addBox(-0.42F, -1.26F, -0.1739F, 0.84F, 2.52F, 0.3478F)
                .texOffs(67, 73).addBox(-0.1739F, -1.34F, -0.42F, 0.3478F, 2.68F, 0.84F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));

        // The centre y 16 and half-height 0.8 give 15.2 to 16.8, so the mortar stands on the table
        // top. Thickness 1.4904 = 3.6 × 0.414.
        root.addOrReplaceChild("mortar", CubeListBuilder.create()
                .texOffs(71, 73).addBox(-1.8F, -0.8F, -0.7452F, 3.6F, 1.6F, 1.4904F)
                .texOffs(61, 61).addBox(-0.7452F, -0.88F, -1.8F, 1.4904F, 1.76F, 3.6F),
                PartPose.offset(14.0F, 16.0F, 3.5F));
        root.getChild("mortar").addOrReplaceChild("mortar_d", CubeListBuilder.create()
                .texOffs(83, 73).addBox(-1.8F, -0.96F, -0.7452F, 3.6F, 1.92F, 1.4904F)
                .texOffs(73, 61).addBox(-0.7452F, -1.04F, -1.8F, 1.4904F, 2.08F, 3.6F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.7854F, 0));

        // pestle leaning in the mortar
        root.addOrReplaceChild("pestle", CubeListBuilder.create()
                .texOffs(210, 61).addBox(-0.4F, 0F, -0.4F, 0.8F, 3.4F, 0.8F),
                PartPose.offsetAndRotation(14.0F, 16.5F, 3.5F, 0F, 0, 0.5236F));

        // The largest UV used on this bench is v 73, within the 128 texture height.
        return LayerDefinition.create(mesh, 256, 128);
    }

    /**
     * Builds the mixer as a wheeled frame with legs and a handle, a hand wheel, and a tilted drum
     * mount whose child "drum" carries the whole drum shell. Many parts are rings of identical
     * boxes turned in 22.5° steps, and neighbours alternate tiny size or position differences so
     * their faces never coincide. Returns a 256 by 256 textured layer.
     */
    public static LayerDefinition cementMixer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Pivots at (15, 15.5), turns −2.3005 rad about Z and runs 16.5012 along its local x. The
        // end point is 15 + 16.5012·cos(−2.3005) ≈ 4.0 and 15.5 + 16.5012·sin(−2.3005) ≈ 3.2, the
        // wheel axle centre (4, 3.2).
        root.addOrReplaceChild("leg_v_rad", CubeListBuilder.create()
                .texOffs(130, 50).addBox(0.0F, -0.7F, 1.0F, 16.5012F, 1.4F, 1.4F),
                PartPose.offsetAndRotation(15F, 15.5F, 0F, 0, 0, -2.3005F));
        // Same pivot, turned −0.8928 rad: 15 + 19.1314·cos(−0.8928) ≈ 27.0 and 15.5 +
        // 19.1314·sin(−0.8928) ≈ 0.6, which lands on the foot pads at x 26 to 28.6, y 0 to 0.7 in
        // the body.
        root.addOrReplaceChild("leg_v_fuss", CubeListBuilder.create()
                .texOffs(167, 50).addBox(0.0F, -0.7F, 1.0F, 19.1314F, 1.4F, 1.4F),
                PartPose.offsetAndRotation(15F, 15.5F, 0F, 0, 0, -0.8928F));
        // Unrotated, so it spans x 7.5 to 23 at y 6.45 to 7.55, running between the two cross bars
        // of the body at x 7.5 to 8.5 and 22.5 to 23.5 around y 7.
        root.addOrReplaceChild("brace_v", CubeListBuilder.create()
                .texOffs(210, 50).addBox(0.0F, -0.55F, 1.05F, 15.5F, 1.1F, 1.1F),
                PartPose.offsetAndRotation(7.5F, 7F, 0F, 0, 0, 0));

        // The rear legs reuse the front poses exactly; only the box z start moves from 1.0 to
        // 13.6, so changing a leg angle or length means changing both pairs.
        root.addOrReplaceChild("leg_h_rad", CubeListBuilder.create()
                .texOffs(0, 55).addBox(0.0F, -0.7F, 13.6F, 16.5012F, 1.4F, 1.4F),
                PartPose.offsetAndRotation(15F, 15.5F, 0F, 0, 0, -2.3005F));
        root.addOrReplaceChild("leg_h_fuss", CubeListBuilder.create()
                .texOffs(37, 55).addBox(0.0F, -0.7F, 13.6F, 19.1314F, 1.4F, 1.4F),
                PartPose.offsetAndRotation(15F, 15.5F, 0F, 0, 0, -0.8928F));
        // Same pose as brace_v, moved to z 13.65 to line up with the rear legs.
        root.addOrReplaceChild("brace_h", CubeListBuilder.create()
                .texOffs(80, 55).addBox(0.0F, -0.55F, 13.65F, 15.5F, 1.1F, 1.1F),
                PartPose.offsetAndRotation(7.5F, 7F, 0F, 0, 0, 0));

        // Holds the fixed boxes the angled parts meet: two foot pads at y 0; an axle spanning (3.3
        // to 4.7, 2.5 to 3.9) across the full depth, centred on the wheel pivot (4, 3.2); a bar at
        // x 14 to 16, y 14.8 to 16.2 around the leg pivot (15, 15.5); the two brace bars; and a
        // bar centred near (31, 13.5).
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(30, 32).addBox(26.0F, 0.0F, 0.6F, 2.6F, 0.7F, 4)
                .texOffs(45, 32).addBox(26.0F, 0.0F, 11.4F, 2.6F, 0.7F, 4)
                .texOffs(0, 0).addBox(3.3F, 2.5F, 0F, 1.4F, 1.4F, 16)
                .texOffs(36, 0).addBox(14.0F, 14.8F, 0F, 2, 1.4F, 16)
                .texOffs(166, 0).addBox(7.5F, 6.6F, 2.4F, 1, 1, 11.2F)
                .texOffs(192, 0).addBox(22.5F, 6.6F, 2.4F, 1, 1, 11.2F)
                .texOffs(110, 0).addBox(30.4F, 12.9F, 1.2F, 1.2F, 1.2F, 13.6F),
                PartPose.ZERO);

        // From pivot (22, 6.8) at 0.6524 rad and length 11.2004, the end is 22 + 11.2004·cos
        // 0.6524 ≈ 30.9, 6.8 + 11.2004·sin 0.6524 ≈ 13.6, the body bar centred near (31, 13.5).
        root.addOrReplaceChild("handle", CubeListBuilder.create()
                .texOffs(115, 55).addBox(0.0F, -0.55F, 1.4F, 11.2004F, 1.1F, 1.1F),
                PartPose.offsetAndRotation(22F, 6.8F, 0F, 0, 0, 0.6524F));

        // wheels: four crossed bars each, turned in 22.5° steps
        root.addOrReplaceChild("wheel_v_r0", CubeListBuilder.create()
                .texOffs(141, 55).addBox(-3.2F, -0.6365F, 0.0F, 6.4F, 1.273F, 1.6F)
                .texOffs(90, 19).addBox(-0.6365F, -3.2F, 0.03F, 1.273F, 6.4F, 1.54F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 0));
        // Each wheel is four crossed pairs turned 0, 22.5, 45 and 67.5°, eight boxes in all, 22.5°
        // apart. Thickness 1.273 = 6.4 × 0.1989, so each box's corners sit 11.25° off its axis and
        // together they fill a regular 16-sided disc with flat sides 3.2 from (4, 3.2), touching y
        // 0. Box z starts step by 0.03 while depths shrink by 0.06, nesting every box inside the
        // previous one.
        root.addOrReplaceChild("wheel_v_r1", CubeListBuilder.create()
                .texOffs(159, 55).addBox(-3.2F, -0.6365F, 0.06F, 6.4F, 1.273F, 1.48F)
                .texOffs(97, 19).addBox(-0.6365F, -3.2F, 0.09F, 1.273F, 6.4F, 1.42F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 0.3927F));
        root.addOrReplaceChild("wheel_v_r2", CubeListBuilder.create()
                .texOffs(176, 55).addBox(-3.2F, -0.6365F, 0.12F, 6.4F, 1.273F, 1.36F)
                .texOffs(104, 19).addBox(-0.6365F, -3.2F, 0.15F, 1.273F, 6.4F, 1.3F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 0.7854F));
        root.addOrReplaceChild("wheel_v_r3", CubeListBuilder.create()
                .texOffs(193, 55).addBox(-3.2F, -0.6365F, 0.18F, 6.4F, 1.273F, 1.24F)
                .texOffs(111, 19).addBox(-0.6365F, -3.2F, 0.21F, 1.273F, 6.4F, 1.18F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 1.1781F));
        // The rear wheel repeats the front one with every z start moved by 14.4, so it spans z
        // 14.4 to 16.
        root.addOrReplaceChild("wheel_h_r0", CubeListBuilder.create()
                .texOffs(210, 55).addBox(-3.2F, -0.6365F, 14.4F, 6.4F, 1.273F, 1.6F)
                .texOffs(117, 19).addBox(-0.6365F, -3.2F, 14.43F, 1.273F, 6.4F, 1.54F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 0));
        root.addOrReplaceChild("wheel_h_r1", CubeListBuilder.create()
                .texOffs(228, 55).addBox(-3.2F, -0.6365F, 14.46F, 6.4F, 1.273F, 1.48F)
                .texOffs(124, 19).addBox(-0.6365F, -3.2F, 14.49F, 1.273F, 6.4F, 1.42F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 0.3927F));
        root.addOrReplaceChild("wheel_h_r2", CubeListBuilder.create()
                .texOffs(0, 59).addBox(-3.2F, -0.6365F, 14.52F, 6.4F, 1.273F, 1.36F)
                .texOffs(131, 19).addBox(-0.6365F, -3.2F, 14.55F, 1.273F, 6.4F, 1.3F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 0.7854F));
        root.addOrReplaceChild("wheel_h_r3", CubeListBuilder.create()
                .texOffs(17, 59).addBox(-3.2F, -0.6365F, 14.58F, 6.4F, 1.273F, 1.24F)
                .texOffs(138, 19).addBox(-0.6365F, -3.2F, 14.61F, 1.273F, 6.4F, 1.18F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 1.1781F));

        // wheel hubs
        root.addOrReplaceChild("hub_v_r0", CubeListBuilder.create()
                .texOffs(51, 63).addBox(-1.3F, -0.5385F, -0.15F, 2.6F, 1.077F, 0.4F)
                .texOffs(34, 59).addBox(-0.5385F, -1.3F, -0.12F, 1.077F, 2.6F, 0.34F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 0));
        // Two crossed pairs at 0 and 45°, with thickness 1.077 = 2.6 × 0.414, fill an octagon with
        // flat sides 1.3 from the axle. The boxes start at negative z, so the hub sticks out in
        // front of the wheel face at z 0.
        root.addOrReplaceChild("hub_v_r1", CubeListBuilder.create()
                .texOffs(59, 63).addBox(-1.3F, -0.5385F, -0.09F, 2.6F, 1.077F, 0.28F)
                .texOffs(38, 59).addBox(-0.5385F, -1.3F, -0.06F, 1.077F, 2.6F, 0.22F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 0.7854F));
        // The rear hub mirrors the front one at z 15.75 to 16.15, past the rear wheel face at z
        // 16.
        root.addOrReplaceChild("hub_h_r0", CubeListBuilder.create()
                .texOffs(66, 63).addBox(-1.3F, -0.5385F, 15.75F, 2.6F, 1.077F, 0.4F)
                .texOffs(42, 59).addBox(-0.5385F, -1.3F, 15.78F, 1.077F, 2.6F, 0.34F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 0));
        // Rotated 45° like hub_v_r1, closing the rear octagon; its z start and depth step inward
        // just as the front pair does.
        root.addOrReplaceChild("hub_h_r1", CubeListBuilder.create()
                .texOffs(74, 63).addBox(-1.3F, -0.5385F, 15.81F, 2.6F, 1.077F, 0.28F)
                .texOffs(46, 59).addBox(-0.5385F, -1.3F, 15.84F, 1.077F, 2.6F, 0.22F),
                PartPose.offsetAndRotation(4F, 3.2F, 0F, 0, 0, 0.7854F));

        // hand wheel: 16 rim pieces and 4 spokes, the first spoke carries the hub
        PartDefinition arrays = root.addOrReplaceChild("handrad", CubeListBuilder.create(),
                PartPose.offsetAndRotation(16F, 15.7F, 0F, 0, 0, 0));
        // Sixteen pieces turned 0.3927·i, that is 22.5° times i, about Z close a full rim, the
        // last at 337.5°. Each box spans local x 3.4 to 4.15, so the rim band lies between those
        // radii around the pivot (16, 15.7).
        for (int i = 0; i < 16; i++) {
            // Since i stays within 0 to 15, i & 15 equals i and u runs 50, 54, … 110 on row v 59.
            // Odd pieces start 0.02 further along z, so adjoining rim pieces never share a face
            // plane.
            arrays.addOrReplaceChild("handrad_k" + i, CubeListBuilder.create()
                    .texOffs(50 + (i & 15) * 4, 59).addBox(3.4F, -0.84F, 0.15F + (i & 1) * 0.02F, 0.75F, 1.68F, 0.7F),
                    PartPose.offsetAndRotation(0F, 0F, 0F, 0F, 0F, 0.3927F * i));
        }
        // The spokes sit at 0.3, 1.8708, 3.4416 and 5.0124 rad, each 1.5708 rad (90°) after the
        // previous. Only this first spoke also holds the 1.6 square centre box.
        arrays.addOrReplaceChild("handrad_s0", CubeListBuilder.create()
                .texOffs(81, 63).addBox(0.6F, -0.25F, 0.3F, 3.1F, 0.5F, 0.4F)
                .texOffs(114, 59).addBox(-0.8F, -0.8F, 0.1F, 1.6F, 1.6F, 0.9F),
                PartPose.offsetAndRotation(0F, 0F, 0F, 0F, 0F, 0.3F));
        // Second spoke, a quarter turn after the first.
        arrays.addOrReplaceChild("handrad_s1", CubeListBuilder.create()
                .texOffs(90, 63).addBox(0.6F, -0.25F, 0.3F, 3.1F, 0.5F, 0.4F),
                PartPose.offsetAndRotation(0F, 0F, 0F, 0F, 0F, 1.8708F));
        // Third spoke, opposite the first.
        arrays.addOrReplaceChild("handrad_s2", CubeListBuilder.create()
                .texOffs(99, 63).addBox(0.6F, -0.25F, 0.3F, 3.1F, 0.5F, 0.4F),
                PartPose.offsetAndRotation(0F, 0F, 0F, 0F, 0F, 3.4416F));
        // Fourth spoke, a quarter turn before the first.
        arrays.addOrReplaceChild("handrad_s3", CubeListBuilder.create()
                .texOffs(108, 63).addBox(0.6F, -0.25F, 0.3F, 3.1F, 0.5F, 0.4F),
                PartPose.offsetAndRotation(0F, 0F, 0F, 0F, 0F, 5.0124F));

        // drum mount; the drum itself is a child so it can spin around X
        PartDefinition drum = root.addOrReplaceChild("drum_pivot", CubeListBuilder.create()
                .texOffs(74, 0).addBox(-4.4F, -1.0F, -7.8F, 1.6F, 2.0F, 15.6F)
                .texOffs(121, 59).addBox(-3.8F, -0.8F, -7.8F, 7, 1.6F, 1.0F)
                .texOffs(139, 59).addBox(-3.8F, -0.8F, 6.8F, 7, 1.6F, 1.0F)
                .texOffs(157, 59).addBox(2.2F, -1.1F, -7.2F, 1, 2.2F, 0.6F)
                .texOffs(162, 59).addBox(2.2F, -1.1F, 6.6F, 1, 2.2F, 0.6F)
                .texOffs(141, 0).addBox(-8.4F, -3.0F, -3.5F, 4.6F, 6.0F, 7)
                .texOffs(227, 19).addBox(-8.0F, 3.0F, -3.0F, 0.5F, 0.5F, 6)
                .texOffs(242, 19).addBox(-6.9F, 3.0F, -3.0F, 0.5F, 0.5F, 6)
                .texOffs(0, 32).addBox(-5.8F, 3.0F, -3.0F, 0.5F, 0.5F, 6)
                .texOffs(15, 32).addBox(-4.7F, 3.0F, -3.0F, 0.5F, 0.5F, 6)
                .texOffs(77, 19).addBox(-8.8F, -2.2F, -2.6F, 0.4F, 4.4F, 5.2F)
                .texOffs(60, 32).addBox(-5.4F, -3.8F, 2.4F, 1.8F, 1.2F, 1.8F),
                PartPose.offsetAndRotation(16F, 16.2F, 8F, 0, 0, 0.6632F));
        // Added with a zero pose, so at rest it coincides with its parent, whose pivot (16, 16.2,
        // 8) sits at mid-depth and is tilted 0.6632 rad, about 38°, about Z. Every shell, ring,
        // lip and blade part below is attached here, so one X rotation set on this part turns them
        // all while the mount stays put.
        PartDefinition rotating = drum.addOrReplaceChild("drum", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));

        // drum shell: 16 segments around X, each with two slanted plates
        PartDefinition segment0 = rotating.addOrReplaceChild("drum_s0", CubeListBuilder.create()
                        .texOffs(69, 32).addBox(-1.2F, 5.5F, -1.2434F, 3.4F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));
        // Sixteen segments turned 0.3927 rad (22.5°) apart about X lie at radius 5.5 to 6.1. Even
        // segments span x −1.2 to 2.2, and odd ones are trimmed 0.02 at each end (−1.18, width
        // 3.36), so touching segment ends do not share planes.
        PartDefinition segment1 = rotating.addOrReplaceChild("drum_s1", CubeListBuilder.create()
                        .texOffs(82, 32).addBox(-1.18F, 5.5F, -1.2434F, 3.36F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 0.3927F, 0, 0));
        PartDefinition segment2 = rotating.addOrReplaceChild("drum_s2", CubeListBuilder.create()
                        .texOffs(95, 32).addBox(-1.2F, 5.5F, -1.2434F, 3.4F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 0.7854F, 0, 0));
        PartDefinition segment3 = rotating.addOrReplaceChild("drum_s3", CubeListBuilder.create()
                        .texOffs(108, 32).addBox(-1.18F, 5.5F, -1.2434F, 3.36F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 1.1781F, 0, 0));
        PartDefinition segment4 = rotating.addOrReplaceChild("drum_s4", CubeListBuilder.create()
                        .texOffs(121, 32).addBox(-1.2F, 5.5F, -1.2434F, 3.4F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 1.5708F, 0, 0));
        PartDefinition segment5 = rotating.addOrReplaceChild("drum_s5", CubeListBuilder.create()
                        .texOffs(134, 32).addBox(-1.18F, 5.5F, -1.2434F, 3.36F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 1.9635F, 0, 0));
        PartDefinition segment6 = rotating.addOrReplaceChild("drum_s6", CubeListBuilder.create()
                        .texOffs(147, 32).addBox(-1.2F, 5.5F, -1.2434F, 3.4F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 2.3562F, 0, 0));
        PartDefinition segment7 = rotating.addOrReplaceChild("drum_s7", CubeListBuilder.create()
                        .texOffs(160, 32).addBox(-1.18F, 5.5F, -1.2434F, 3.36F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 2.7489F, 0, 0));
        PartDefinition segment8 = rotating.addOrReplaceChild("drum_s8", CubeListBuilder.create()
                        .texOffs(173, 32).addBox(-1.2F, 5.5F, -1.2434F, 3.4F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 3.1416F, 0, 0));
        PartDefinition segment9 = rotating.addOrReplaceChild("drum_s9", CubeListBuilder.create()
                        .texOffs(186, 32).addBox(-1.18F, 5.5F, -1.2434F, 3.36F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 3.5343F, 0, 0));
        PartDefinition segment10 = rotating.addOrReplaceChild("drum_s10", CubeListBuilder.create()
                        .texOffs(199, 32).addBox(-1.2F, 5.5F, -1.2434F, 3.4F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 3.927F, 0, 0));
        PartDefinition segment11 = rotating.addOrReplaceChild("drum_s11", CubeListBuilder.create()
                        .texOffs(212, 32).addBox(-1.18F, 5.5F, -1.2434F, 3.36F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 4.3197F, 0, 0));
        PartDefinition segment12 = rotating.addOrReplaceChild("drum_s12", CubeListBuilder.create()
                        .texOffs(225, 32).addBox(-1.2F, 5.5F, -1.2434F, 3.4F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 4.7124F, 0, 0));
        PartDefinition segment13 = rotating.addOrReplaceChild("drum_s13", CubeListBuilder.create()
                        .texOffs(238, 32).addBox(-1.18F, 5.5F, -1.2434F, 3.36F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 5.1051F, 0, 0));
        PartDefinition segment14 = rotating.addOrReplaceChild("drum_s14", CubeListBuilder.create()
                        .texOffs(0, 40).addBox(-1.2F, 5.5F, -1.2434F, 3.4F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 5.4978F, 0, 0));
        PartDefinition segment15 = rotating.addOrReplaceChild("drum_s15", CubeListBuilder.create()
                        .texOffs(13, 40).addBox(-1.18F, 5.5F, -1.2434F, 3.36F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(0, 0, 0, 5.8905F, 0, 0));

        // Each segment carries two slanted plates. b0 pivots at (−3, 4.9) and rises at 0.588 rad;
        // its far end lands near (−3 + 2.2833·0.832, 4.9 + 2.2833·0.555) ≈ (−1.1, 6.2), meeting
        // the segment's left end. b2 pivots at (2.2, 6.1) and falls at −0.4636 rad; its end lands
        // near (2.2 + 5.0393·0.894, 6.1 − 5.0393·0.447) ≈ (6.7, 3.85), at the opening lip.
        segment0.addOrReplaceChild("drum_b0_0", CubeListBuilder.create()
                .texOffs(26, 40).addBox(-0.12F, -0.6F, -1.2434F, 2.4033F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment0.addOrReplaceChild("drum_b2_0", CubeListBuilder.create()
                .texOffs(37, 40).addBox(-0.12F, -0.6F, -1.2434F, 5.1593F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        // On odd segments both plates are 0.02 shorter at each end (start −0.1 instead of −0.12),
        // the same alternation the segments use.
        segment1.addOrReplaceChild("drum_b0_1", CubeListBuilder.create()
                .texOffs(54, 40).addBox(-0.1F, -0.6F, -1.2434F, 2.3633F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment1.addOrReplaceChild("drum_b2_1", CubeListBuilder.create()
                .texOffs(65, 40).addBox(-0.1F, -0.6F, -1.2434F, 5.1193F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment2.addOrReplaceChild("drum_b0_2", CubeListBuilder.create()
                .texOffs(82, 40).addBox(-0.12F, -0.6F, -1.2434F, 2.4033F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment2.addOrReplaceChild("drum_b2_2", CubeListBuilder.create()
                .texOffs(93, 40).addBox(-0.12F, -0.6F, -1.2434F, 5.1593F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment3.addOrReplaceChild("drum_b0_3", CubeListBuilder.create()
                .texOffs(110, 40).addBox(-0.1F, -0.6F, -1.2434F, 2.3633F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment3.addOrReplaceChild("drum_b2_3", CubeListBuilder.create()
                .texOffs(121, 40).addBox(-0.1F, -0.6F, -1.2434F, 5.1193F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment4.addOrReplaceChild("drum_b0_4", CubeListBuilder.create()
                .texOffs(138, 40).addBox(-0.12F, -0.6F, -1.2434F, 2.4033F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment4.addOrReplaceChild("drum_b2_4", CubeListBuilder.create()
                .texOffs(149, 40).addBox(-0.12F, -0.6F, -1.2434F, 5.1593F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment5.addOrReplaceChild("drum_b0_5", CubeListBuilder.create()
                .texOffs(166, 40).addBox(-0.1F, -0.6F, -1.2434F, 2.3633F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment5.addOrReplaceChild("drum_b2_5", CubeListBuilder.create()
                .texOffs(177, 40).addBox(-0.1F, -0.6F, -1.2434F, 5.1193F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment6.addOrReplaceChild("drum_b0_6", CubeListBuilder.create()
                .texOffs(194, 40).addBox(-0.12F, -0.6F, -1.2434F, 2.4033F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment6.addOrReplaceChild("drum_b2_6", CubeListBuilder.create()
                .texOffs(205, 40).addBox(-0.12F, -0.6F, -1.2434F, 5.1593F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment7.addOrReplaceChild("drum_b0_7", CubeListBuilder.create()
                .texOffs(222, 40).addBox(-0.1F, -0.6F, -1.2434F, 2.3633F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment7.addOrReplaceChild("drum_b2_7", CubeListBuilder.create()
                .texOffs(233, 40).addBox(-0.1F, -0.6F, -1.2434F, 5.1193F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment8.addOrReplaceChild("drum_b0_8", CubeListBuilder.create()
                .texOffs(0, 45).addBox(-0.12F, -0.6F, -1.2434F, 2.4033F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment8.addOrReplaceChild("drum_b2_8", CubeListBuilder.create()
                .texOffs(11, 45).addBox(-0.12F, -0.6F, -1.2434F, 5.1593F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment9.addOrReplaceChild("drum_b0_9", CubeListBuilder.create()
                .texOffs(28, 45).addBox(-0.1F, -0.6F, -1.2434F, 2.3633F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment9.addOrReplaceChild("drum_b2_9", CubeListBuilder.create()
                .texOffs(39, 45).addBox(-0.1F, -0.6F, -1.2434F, 5.1193F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment10.addOrReplaceChild("drum_b0_10", CubeListBuilder.create()
                .texOffs(56, 45).addBox(-0.12F, -0.6F, -1.2434F, 2.4033F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment10.addOrReplaceChild("drum_b2_10", CubeListBuilder.create()
                .texOffs(67, 45).addBox(-0.12F, -0.6F, -1.2434F, 5.1593F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment11.addOrReplaceChild("drum_b0_11", CubeListBuilder.create()
                .texOffs(84, 45).addBox(-0.1F, -0.6F, -1.2434F, 2.3633F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment11.addOrReplaceChild("drum_b2_11", CubeListBuilder.create()
                .texOffs(95, 45).addBox(-0.1F, -0.6F, -1.2434F, 5.1193F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment12.addOrReplaceChild("drum_b0_12", CubeListBuilder.create()
                .texOffs(112, 45).addBox(-0.12F, -0.6F, -1.2434F, 2.4033F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment12.addOrReplaceChild("drum_b2_12", CubeListBuilder.create()
                .texOffs(123, 45).addBox(-0.12F, -0.6F, -1.2434F, 5.1593F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment13.addOrReplaceChild("drum_b0_13", CubeListBuilder.create()
                .texOffs(140, 45).addBox(-0.1F, -0.6F, -1.2434F, 2.3633F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment13.addOrReplaceChild("drum_b2_13", CubeListBuilder.create()
                .texOffs(151, 45).addBox(-0.1F, -0.6F, -1.2434F, 5.1193F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment14.addOrReplaceChild("drum_b0_14", CubeListBuilder.create()
                .texOffs(168, 45).addBox(-0.12F, -0.6F, -1.2434F, 2.4033F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment14.addOrReplaceChild("drum_b2_14", CubeListBuilder.create()
                .texOffs(179, 45).addBox(-0.12F, -0.6F, -1.2434F, 5.1593F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));
        segment15.addOrReplaceChild("drum_b0_15", CubeListBuilder.create()
                .texOffs(196, 45).addBox(-0.1F, -0.6F, -1.2434F, 2.3633F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(-3, 4.9F, 0, 0, 0, 0.588F));
        segment15.addOrReplaceChild("drum_b2_15", CubeListBuilder.create()
                .texOffs(207, 45).addBox(-0.1F, -0.6F, -1.2434F, 5.1193F, 0.6F, 2.4867F),
                PartPose.offsetAndRotation(2.2F, 6.1F, 0, 0, 0, -0.4636F));

        // bearing ring
        rotating.addOrReplaceChild("drum_lager_r0", CubeListBuilder.create()
                .texOffs(144, 19).addBox(-3.6F, -3.2F, -0.6365F, 0.8F, 6.4F, 1.273F)
                .texOffs(150, 19).addBox(-3.57F, -0.6365F, -3.2F, 0.74F, 1.273F, 6.4F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));
        // Four crossed pairs turned about X at 22.5° steps, each with thickness 1.273 = 6.4 ×
        // 0.1989, fill a 16-sided ring of radius 3.2 at x −3.6 to −2.8. Each later box starts 0.03
        // further in x and is 0.06 narrower, so all eight nest without shared faces.
        rotating.addOrReplaceChild("drum_lager_r1", CubeListBuilder.create()
                .texOffs(166, 19).addBox(-3.54F, -3.2F, -0.6365F, 0.68F, 6.4F, 1.273F)
                .texOffs(171, 19).addBox(-3.51F, -0.6365F, -3.2F, 0.62F, 1.273F, 6.4F),
                PartPose.offsetAndRotation(0, 0, 0, 0.3927F, 0, 0));
        rotating.addOrReplaceChild("drum_lager_r2", CubeListBuilder.create()
                .texOffs(187, 19).addBox(-3.48F, -3.2F, -0.6365F, 0.56F, 6.4F, 1.273F)
                .texOffs(192, 19).addBox(-3.45F, -0.6365F, -3.2F, 0.5F, 1.273F, 6.4F),
                PartPose.offsetAndRotation(0, 0, 0, 0.7854F, 0, 0));
        rotating.addOrReplaceChild("drum_lager_r3", CubeListBuilder.create()
                .texOffs(207, 19).addBox(-3.42F, -3.2F, -0.6365F, 0.44F, 6.4F, 1.273F)
                .texOffs(212, 19).addBox(-3.39F, -0.6365F, -3.2F, 0.38F, 1.273F, 6.4F),
                PartPose.offsetAndRotation(0, 0, 0, 1.1781F, 0, 0));

        // drum bottom
        rotating.addOrReplaceChild("drum_boden_r0", CubeListBuilder.create()
                .texOffs(218, 0).addBox(-3.1F, -4.95F, -0.9846F, 0.5F, 9.9F, 1.9692F)
                .texOffs(224, 0).addBox(-3.07F, -0.9846F, -4.95F, 0.44F, 1.9692F, 9.9F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));
        // Same 16-sided construction with radius 4.95 (1.9692 = 9.9 × 0.1989) in a thin layer at x
        // −3.1 to −2.6, where the b0 plates start at radius 4.9, closing that end of the drum.
        // Widths shrink by 0.06 per box, as in the bearing ring.
        rotating.addOrReplaceChild("drum_boden_r1", CubeListBuilder.create()
                .texOffs(246, 0).addBox(-3.04F, -4.95F, -0.9846F, 0.38F, 9.9F, 1.9692F)
                .texOffs(0, 19).addBox(-3.01F, -0.9846F, -4.95F, 0.32F, 1.9692F, 9.9F),
                PartPose.offsetAndRotation(0, 0, 0, 0.3927F, 0, 0));
        rotating.addOrReplaceChild("drum_boden_r2", CubeListBuilder.create()
                .texOffs(22, 19).addBox(-2.98F, -4.95F, -0.9846F, 0.26F, 9.9F, 1.9692F)
                .texOffs(28, 19).addBox(-2.95F, -0.9846F, -4.95F, 0.2F, 1.9692F, 9.9F),
                PartPose.offsetAndRotation(0, 0, 0, 0.7854F, 0, 0));
        rotating.addOrReplaceChild("drum_boden_r3", CubeListBuilder.create()
                .texOffs(50, 19).addBox(-2.92F, -4.95F, -0.9846F, 0.14F, 9.9F, 1.9692F)
                .texOffs(56, 19).addBox(-2.89F, -0.9846F, -4.95F, 0.08F, 1.9692F, 9.9F),
                PartPose.offsetAndRotation(0, 0, 0, 1.1781F, 0, 0));

        // outer ring around the drum
        rotating.addOrReplaceChild("drum_kranz_w0", CubeListBuilder.create()
                .texOffs(224, 45).addBox(0.0F, 6F, -1.3677F, 1.4F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));
        // The sixteen ring pieces sit at radius 6 to 6.75 over x 0 to 1.4, overlapping the outer
        // segment face at 6.1. Odd pieces are trimmed 0.02 at each end, matching the segment
        // alternation.
        rotating.addOrReplaceChild("drum_kranz_w1", CubeListBuilder.create()
                .texOffs(234, 45).addBox(0.02F, 6F, -1.3677F, 1.36F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 0.3927F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w2", CubeListBuilder.create()
                .texOffs(244, 45).addBox(0.0F, 6F, -1.3677F, 1.4F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 0.7854F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w3", CubeListBuilder.create()
                .texOffs(0, 50).addBox(0.02F, 6F, -1.3677F, 1.36F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 1.1781F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w4", CubeListBuilder.create()
                .texOffs(10, 50).addBox(0.0F, 6F, -1.3677F, 1.4F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 1.5708F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w5", CubeListBuilder.create()
                .texOffs(20, 50).addBox(0.02F, 6F, -1.3677F, 1.36F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 1.9635F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w6", CubeListBuilder.create()
                .texOffs(30, 50).addBox(0.0F, 6F, -1.3677F, 1.4F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 2.3562F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w7", CubeListBuilder.create()
                .texOffs(40, 50).addBox(0.02F, 6F, -1.3677F, 1.36F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 2.7489F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w8", CubeListBuilder.create()
                .texOffs(50, 50).addBox(0.0F, 6F, -1.3677F, 1.4F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 3.1416F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w9", CubeListBuilder.create()
                .texOffs(60, 50).addBox(0.02F, 6F, -1.3677F, 1.36F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 3.5343F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w10", CubeListBuilder.create()
                .texOffs(70, 50).addBox(0.0F, 6F, -1.3677F, 1.4F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 3.927F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w11", CubeListBuilder.create()
                .texOffs(80, 50).addBox(0.02F, 6F, -1.3677F, 1.36F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 4.3197F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w12", CubeListBuilder.create()
                .texOffs(90, 50).addBox(0.0F, 6F, -1.3677F, 1.4F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 4.7124F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w13", CubeListBuilder.create()
                .texOffs(100, 50).addBox(0.02F, 6F, -1.3677F, 1.36F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 5.1051F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w14", CubeListBuilder.create()
                .texOffs(110, 50).addBox(0.0F, 6F, -1.3677F, 1.4F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 5.4978F, 0, 0));
        rotating.addOrReplaceChild("drum_kranz_w15", CubeListBuilder.create()
                .texOffs(120, 50).addBox(0.02F, 6F, -1.3677F, 1.36F, 0.75F, 2.7353F),
                PartPose.offsetAndRotation(0, 0, 0, 5.8905F, 0, 0));

        // lip around the drum opening
        rotating.addOrReplaceChild("drum_lippe_w0", CubeListBuilder.create()
                .texOffs(167, 59).addBox(6.3F, 3.25F, -0.8505F, 0.7F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));
        // The lip pieces sit at x 6.3 to 7.0 and radius 3.25 to 4.15, where the traced b2 plates
        // end near radius 3.85, so they form the rim of the open end. Odd pieces again are 0.02
        // shorter at each end.
        rotating.addOrReplaceChild("drum_lippe_w1", CubeListBuilder.create()
                .texOffs(173, 59).addBox(6.32F, 3.25F, -0.8505F, 0.66F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 0.3927F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w2", CubeListBuilder.create()
                .texOffs(179, 59).addBox(6.3F, 3.25F, -0.8505F, 0.7F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 0.7854F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w3", CubeListBuilder.create()
                .texOffs(185, 59).addBox(6.32F, 3.25F, -0.8505F, 0.66F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 1.1781F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w4", CubeListBuilder.create()
                .texOffs(191, 59).addBox(6.3F, 3.25F, -0.8505F, 0.7F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 1.5708F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w5", CubeListBuilder.create()
                .texOffs(197, 59).addBox(6.32F, 3.25F, -0.8505F, 0.66F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 1.9635F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w6", CubeListBuilder.create()
                .texOffs(203, 59).addBox(6.3F, 3.25F, -0.8505F, 0.7F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 2.3562F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w7", CubeListBuilder.create()
                .texOffs(209, 59).addBox(6.32F, 3.25F, -0.8505F, 0.66F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 2.7489F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w8", CubeListBuilder.create()
                .texOffs(215, 59).addBox(6.3F, 3.25F, -0.8505F, 0.7F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 3.1416F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w9", CubeListBuilder.create()
                .texOffs(221, 59).addBox(6.32F, 3.25F, -0.8505F, 0.66F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 3.5343F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w10", CubeListBuilder.create()
                .texOffs(227, 59).addBox(6.3F, 3.25F, -0.8505F, 0.7F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 3.927F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w11", CubeListBuilder.create()
                .texOffs(233, 59).addBox(6.32F, 3.25F, -0.8505F, 0.66F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 4.3197F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w12", CubeListBuilder.create()
                .texOffs(239, 59).addBox(6.3F, 3.25F, -0.8505F, 0.7F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 4.7124F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w13", CubeListBuilder.create()
                .texOffs(245, 59).addBox(6.32F, 3.25F, -0.8505F, 0.66F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 5.1051F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w14", CubeListBuilder.create()
                .texOffs(251, 59).addBox(6.3F, 3.25F, -0.8505F, 0.7F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 5.4978F, 0, 0));
        rotating.addOrReplaceChild("drum_lippe_w15", CubeListBuilder.create()
                .texOffs(0, 63).addBox(6.32F, 3.25F, -0.8505F, 0.66F, 0.9F, 1.701F),
                PartPose.offsetAndRotation(0, 0, 0, 5.8905F, 0, 0));

        // mixing blades inside the drum
        rotating.addOrReplaceChild("drum_schaufel0", CubeListBuilder.create()
                        .texOffs(6, 63).addBox(-2F, 3.6F, -0.3F, 6, 1.9F, 0.6F),
                PartPose.offsetAndRotation(0, 0, 0, 0.4F, 0, 0));
        // The blades turn at 0.4, 2.4944 and 4.5888 rad, 2.0944 rad (120°) apart. Each spans
        // radius 3.6 to 5.5, reaching the inner face of the shell segments, and rotates with the
        // drum.
        rotating.addOrReplaceChild("drum_schaufel1", CubeListBuilder.create()
                        .texOffs(21, 63).addBox(-2F, 3.6F, -0.3F, 6, 1.9F, 0.6F),
                PartPose.offsetAndRotation(0, 0, 0, 2.4944F, 0, 0));
        rotating.addOrReplaceChild("drum_schaufel2", CubeListBuilder.create()
                        .texOffs(36, 63).addBox(-2F, 3.6F, -0.3F, 6, 1.9F, 0.6F),
                PartPose.offsetAndRotation(0, 0, 0, 4.5888F, 0, 0));

        // Uses a 256 high texture where the forge and bench use 128. The UVs here stay below v 70,
        // so the taller size only changes how the v coordinates map onto the image.
        return LayerDefinition.create(mesh, 256, 256);
    }
}
