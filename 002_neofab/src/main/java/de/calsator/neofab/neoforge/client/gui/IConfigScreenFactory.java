package de.calsator.neofab.neoforge.client.gui;

public class IConfigScreenFactory {
}
