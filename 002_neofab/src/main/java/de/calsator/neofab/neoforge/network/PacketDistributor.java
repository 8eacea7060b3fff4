package de.calsator.neofab.neoforge.network;

public class PacketDistributor {
}
