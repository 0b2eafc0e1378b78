/*
 * Declares one native method that maps a full path to a byte array.
 */
package com.zentalia.common;

public class Helper {
	public static native byte[] nativeGetImageData(String fullPath);
}
