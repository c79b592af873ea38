package com.velrinor.model;

/**
 * Anything backed by a file that can be located by absolute path.
 */
public interface PhotoInterface {
	/**
	 * getAbsolutePath - Get the fully qualified path.
	 * @return The absolute path to the file as a string.
	 */
	public String getAbsolutePath();
}
