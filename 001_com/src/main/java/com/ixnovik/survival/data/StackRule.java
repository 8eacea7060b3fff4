/*
 * Stacking choices a ProfileEffect can name in its stack_rule field.
 */
package com.ixnovik.survival.data;

public enum StackRule {
	REPLACE,
	EXTEND,
	ADD_INTENSITY,
	IGNORE_WEAKER
}
