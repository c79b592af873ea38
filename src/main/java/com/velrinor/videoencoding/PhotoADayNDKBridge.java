/*
 * Java side of a native video encoder. Loading the class loads the ffmpeg library and then
 * photoaday_video, and each native method below runs in that code.
 */
package com.velrinor.videoencoding;

public class PhotoADayNDKBridge {
	
	int progress = 0;
	
	static {
		// This runs once, when the class is first initialised. If either library cannot be found,
		// System.loadLibrary throws UnsatisfiedLinkError and the class fails to load.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("photoaday_video");
	}
	
	public native void initFFMPEG();
	public native int startEncoding(String format, String videoFilename, int width, int height, int fps);
	public native int copyPreviousVideo();
	public native int finishCopyingPreviousVideo();
	public native int startCopyingPreviousVideo(String previousVideoFilename);
	public native int encodeJPGtoMPEG(String jpegFileName, int frameRepeats);
	public native int rotateJPEG(String jpegFilename, String destFilename, int angle);
	public native int getJPEGWidth(String jpegFilename);
	public native int getJPEGHeight(String jpegFilename);
	public native void stopEncoding();
}
