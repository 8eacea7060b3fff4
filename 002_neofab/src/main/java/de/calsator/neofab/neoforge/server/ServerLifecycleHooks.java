package de.calsator.neofab.neoforge.server;

public class ServerLifecycleHooks {
}
