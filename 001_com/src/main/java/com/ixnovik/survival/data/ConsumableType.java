/*
 * Kinds a consumable profile can declare in its type field.
 */
package com.ixnovik.survival.data;

public enum ConsumableType {
    FOOD,
    DRINK,
	MEDICINE,
    ALCOHOL,
    OTHER
}
