/*
 * Enumerates two thread choices, MAIN and NETWORK, for handler code.
 */
package com.ixnovik.survival.port.nf;

public enum HandlerThread {
   MAIN,
   NETWORK
}
