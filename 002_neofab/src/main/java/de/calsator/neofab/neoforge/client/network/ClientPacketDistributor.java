package de.calsator.neofab.neoforge.client.network;

public class ClientPacketDistributor {
}
