/*
 * Two-value mode flag: EDIT or READ.
 */
package pl.lorrilin.ewplus.utils;

public enum CompositeStatus {
	EDIT,
	READ
}
