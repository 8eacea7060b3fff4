package de.calsator.neofab.fml.event.lifecycle;

public class FMLConstructModEvent {
}
