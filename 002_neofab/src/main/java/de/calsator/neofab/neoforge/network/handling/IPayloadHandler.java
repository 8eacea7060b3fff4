/*
 * A single-method callback that takes a received payload with its context, so lambdas and method
 * references fit.
 */
package de.calsator.neofab.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Bearbeitet ein empfangenes Paket. */
@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
