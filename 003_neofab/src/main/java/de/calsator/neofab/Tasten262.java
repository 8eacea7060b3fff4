/*
 * Maps an integer key code to another integer code through a single switch, returning 0 for any
 * code it does not list. sdlTaste reads the code from a KeyEvent and sends it through the same
 * mapping.
 */
package de.calsator.neofab;

import net.minecraft.client.input.KeyEvent;

/** GLFW-Tastencode → SDL-Scancode; unbekannte Tasten ergeben 0. */
public final class Tasten262 {
    private Tasten262() {}

    /**
     * Uses only the event's key code; modifiers and scancode in the event play no part in the
     * result.
     */
    public static int sdlTaste(KeyEvent e) { return sdl(e.key()); }

    public static int sdl(int k) {
        // Mostly one output per input, but 45 maps to itself; the contiguous runs below follow
        // from the listed cases, and anything outside them falls to the default.
        switch (k) {
            case 257 -> { return 40; }
            case 256 -> { return 41; }
            case 259 -> { return 42; }
            case 258 -> { return 43; }
            case 346 -> { return 230; }
            case 263 -> { return 80; }
            case 262 -> { return 79; }
            case 265 -> { return 82; }
            case 264 -> { return 81; }
            case 268 -> { return 74; }
            case 269 -> { return 77; }
            case 266 -> { return 75; }
            case 267 -> { return 78; }
            // Inputs 290 through 301 map one by one to 58 through 69; the following run, 302
            // through 313, continues at 104 through 115.
            case 290 -> { return 58; }
            case 291 -> { return 59; }
            case 292 -> { return 60; }
            case 293 -> { return 61; }
            case 294 -> { return 62; }
            case 295 -> { return 63; }
            case 296 -> { return 64; }
            case 297 -> { return 65; }
            case 298 -> { return 66; }
            case 299 -> { return 67; }
            case 300 -> { return 68; }
            case 301 -> { return 69; }
            case 302 -> { return 104; }
            case 303 -> { return 105; }
            case 304 -> { return 106; }
            case 305 -> { return 107; }
            case 306 -> { return 108; }
            case 307 -> { return 109; }
            case 308 -> { return 110; }
            case 309 -> { return 111; }
            case 310 -> { return 112; }
            case 311 -> { return 113; }
            case 312 -> { return 114; }
            case 313 -> { return 115; }
            case 340 -> { return 225; }
            case 345 -> { return 228; }
            case 344 -> { return 229; }
            case 342 -> { return 226; }
            // Inputs 321 through 329 map to 89 through 97, while 320 breaks the pattern and maps
            // to 98.
            case 321 -> { return 89; }
            case 322 -> { return 90; }
            case 323 -> { return 91; }
            case 324 -> { return 92; }
            case 325 -> { return 93; }
            case 326 -> { return 94; }
            case 327 -> { return 95; }
            case 328 -> { return 96; }
            case 329 -> { return 97; }
            case 320 -> { return 98; }
            case 330 -> { return 99; }
            case 261 -> { return 76; }
            case 331 -> { return 84; }
            case 332 -> { return 85; }
            case 333 -> { return 86; }
            case 334 -> { return 87; }
            case 335 -> { return 88; }
            case 336 -> { return 103; }
            case 284 -> { return 72; }
            case 283 -> { return 70; }
            case 260 -> { return 73; }
            case 341 -> { return 224; }
            case 281 -> { return 71; }
            case 282 -> { return 83; }
            case 46 -> { return 55; }
            case 91 -> { return 47; }
            case 92 -> { return 49; }
            case 93 -> { return 48; }
            case 96 -> { return 53; }
            case 61 -> { return 46; }
            case 45 -> { return 45; }
            case 59 -> { return 51; }
            case 39 -> { return 52; }
            case 44 -> { return 54; }
            case 47 -> { return 56; }
            // 48 maps to 39, but 49 through 57 map to 30 through 38, so the lowest input lands at
            // the end of this output run.
            case 48 -> { return 39; }
            case 49 -> { return 30; }
            case 50 -> { return 31; }
            case 51 -> { return 32; }
            case 52 -> { return 33; }
            case 53 -> { return 34; }
            case 54 -> { return 35; }
            case 55 -> { return 36; }
            case 56 -> { return 37; }
            case 57 -> { return 38; }
            // Inputs 65 through 90 map to 4 through 29 in order, so each output here is the input
            // minus 61; for example, 72 gives 11.
            case 65 -> { return 4; }
            case 66 -> { return 5; }
            case 67 -> { return 6; }
            case 68 -> { return 7; }
            case 69 -> { return 8; }
            case 70 -> { return 9; }
            case 71 -> { return 10; }
            case 72 -> { return 11; }
            case 73 -> { return 12; }
            case 74 -> { return 13; }
            case 75 -> { return 14; }
            case 76 -> { return 15; }
            case 77 -> { return 16; }
            case 78 -> { return 17; }
            case 79 -> { return 18; }
            case 80 -> { return 19; }
            case 81 -> { return 20; }
            case 82 -> { return 21; }
            case 83 -> { return 22; }
            case 84 -> { return 23; }
            case 85 -> { return 24; }
            case 86 -> { return 25; }
            case 87 -> { return 26; }
            case 88 -> { return 27; }
            case 89 -> { return 28; }
            case 90 -> { return 29; }
            case 280 -> { return 57; }
            case 32 -> { return 44; }
            // Unlisted codes give 0, so callers must treat 0 as no mapping rather than as a real
            // code.
            default -> {
                return 0;
            }
        }
    }
}
