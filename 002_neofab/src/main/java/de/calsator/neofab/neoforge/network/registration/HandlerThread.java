package de.calsator.neofab.neoforge.network.registration;

public class HandlerThread {
}
