// Stand-in for the game engine's native side of Helper.nativeGetImageData (JNI), which is not
// rebuilt here: under Robolectric it returns the bytes of the image file at the given path.
package com.zentalia.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Helper.class)
public class ShadowHelper {
	@Implementation
	protected static byte[] nativeGetImageData(String fullPath) throws IOException
	{
		return Files.readAllBytes(Paths.get(fullPath));
	}
}
