/*
 * Callbacks an encoder uses to report progress and completion.
 */
package com.velrinor.videoencoding;

public interface EncodingUserNotificationInterface
{
	void EncodingFinished();

	void setEncodingProgress(int progress);
}
