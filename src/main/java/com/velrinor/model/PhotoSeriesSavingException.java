/*
 * Checked exception for series data that cannot be written, such as settings.
 */
package com.velrinor.model;

public class PhotoSeriesSavingException extends Exception {

	public PhotoSeriesSavingException(String message) {
		super(message);
	}

}
