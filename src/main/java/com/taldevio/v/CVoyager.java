/*
 * Holds three package-wide constants: a mask string, a shift value and a development flag.
 */
package com.taldevio.v;

public class CVoyager
{
	public static final String MASK = "YOUR_MASK";
	public static final int SHIFT = 106106;
	public static final boolean DEV_MODE = false;
}
