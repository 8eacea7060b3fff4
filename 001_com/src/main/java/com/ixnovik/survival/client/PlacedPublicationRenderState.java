/*
 * What PlacedPublicationRenderer's submit step reads: the publication's resolved item model and
 * the yaw it lies at, copied from the block entity during extraction.
 */
package com.ixnovik.survival.client;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

public final class PlacedPublicationRenderState extends BlockEntityRenderState {
    final ItemStackRenderState publication = new ItemStackRenderState();
    float yawDegrees;
}
