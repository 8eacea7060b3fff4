package de.calsator.neofab.neoforge.client.renderstate;

public class RegisterRenderStateModifiersEvent {
}
