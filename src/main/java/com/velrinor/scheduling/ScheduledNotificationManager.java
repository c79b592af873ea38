/*
 * Declares an empty class with no fields or methods.
 */
package com.velrinor.scheduling;

public class ScheduledNotificationManager {
	
}
