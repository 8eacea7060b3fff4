package de.calsator.neofab.fml.loading;

public class FMLEnvironment {
}
