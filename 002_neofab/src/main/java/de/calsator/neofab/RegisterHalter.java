package de.calsator.neofab;

public class RegisterHalter {
}
