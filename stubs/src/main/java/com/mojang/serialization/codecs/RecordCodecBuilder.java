// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder<O, F> { // supertype / type parameters: world stand-in (issue 9), keep the owner's
}
