/*
 * Callback a background task such as RotateImageTask invokes on finishing.
 */
package com.velrinor.videoencoding;

public interface WaitingActivityInterface {
	public void backgroundTaskCompleted();
}
