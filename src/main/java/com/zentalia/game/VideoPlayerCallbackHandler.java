/*
 * Declares one callback taking a flag: the tests see true on natural end, false on early close.
 */
package com.zentalia.game;

public interface VideoPlayerCallbackHandler {
	void onCompletion(boolean isCompletion);
}
