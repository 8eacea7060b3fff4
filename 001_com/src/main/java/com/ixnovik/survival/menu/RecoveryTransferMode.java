/*
 * Chooses whether a recovery transfer moves every stack or only matching ones.
 */
package com.ixnovik.survival.menu;

public enum RecoveryTransferMode {
	ALL,
	MATCHING
}
