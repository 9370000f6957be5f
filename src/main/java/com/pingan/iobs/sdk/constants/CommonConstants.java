/*
 * Defines one shared constant, the colon separator string.
 */
package com.pingan.iobs.sdk.constants;

public class CommonConstants {
	
    public static final String SEPERATOR_SYMBOL = ":";
}
