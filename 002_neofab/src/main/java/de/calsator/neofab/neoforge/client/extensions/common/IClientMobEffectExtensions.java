package de.calsator.neofab.neoforge.client.extensions.common;

public class IClientMobEffectExtensions {
}
