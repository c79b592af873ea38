/*
 * Checked exception for series data that cannot be read, such as settings files.
 */
package com.velrinor.model;

public class PhotoSeriesLoadingException extends Exception {

	public PhotoSeriesLoadingException(String message) {
		super(message);
	}

}
