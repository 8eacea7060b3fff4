/*
 * Re-exposes the port201 attachment serializer under this package, adding no methods.
 */
package com.ixnovik.survival.port.nf;

import net.minecraft.nbt.Tag;

public interface IAttachmentSerializer<S extends Tag, T> extends com.ixnovik.survival.port201.IAttachmentSerializer<S, T> {
}
