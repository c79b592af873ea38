/*
 * Each public call logs through slf4j and, except debug calls outside developer mode, also appends
 * a timestamped line to a static in-memory queue capped at 1000 lines. The overloads that take a
 * trace or exception append its stack text after a newline. getLog empties that queue into a
 * report headed by the build fingerprint and app version.
 */
package com.velrinor.util;

import android.content.Context;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import com.velrinor.activities.CommonActivityMethods;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs into an in-memory log queue on the device, and also logs through slf4j.
 */
public class VelrinorLog
{

	private static final int MAX_LOG_LINES = 1000;
	/**
	 * Filled by addLogMessage and drained by getLog.
	 */
	private static Queue<String> log = new LinkedBlockingQueue<String>();
    private static Logger logger = LoggerFactory.getLogger(VelrinorLog.class);
    /**
     * One shared Time reused for every line; only the synchronized two-argument addLogMessage
     * touches it.
     */
    private static Time now = new Time();
	
    /**
     * Adds a timestamped line to the log queue, dropping the oldest lines when it is full.
     * @param tag
     * @param message
     */
	private synchronized static void addLogMessage(String tag, String message)
	{
		now.setToNow();

		// At 1000 lines one is polled before the add, so the queue stays at 1000 and the oldest
		// line is lost.
		while (log.size() >= MAX_LOG_LINES)
		{
			log.poll();
		}
		log.add(now.toString() + " " + tag + " : " + message);
	}

	private static void addLogMessage(String tag, String message, StackTraceElement[] trace)
	{
		StringBuilder traceStr = new StringBuilder();
		for(StackTraceElement t:trace)
		{
			// Frames are joined with no separator.
			traceStr.append(t.toString());
		}
		VelrinorLog.addLogMessage(tag, message + "\n" + traceStr.toString());
	}
	
	private static void addLogMessage(String tag, String message, Exception e)
	{
		VelrinorLog.addLogMessage(tag, message + "\n" + Log.getStackTraceString(e));
	}
	
	public static void e(String tag, Exception ex){
        addLogMessage(tag, ex.getMessage(), ex);
		logger.error(ex.getMessage(), ex);
	}
	
	public static void d(String tag, String message)
	{
		// The queue only gets debug lines in developer mode, while slf4j gets them every time.
		if(CommonActivityMethods.DEVELOPER_MODE) addLogMessage(tag, message);
        logger.debug("{} - {}", tag, message);
	}
	

	public static void e(String tag, String message)
	{
        logger.error("{} - {}", tag, message);
		VelrinorLog.addLogMessage(tag, message);
	}

	public static void e(String tag, String message, StackTraceElement[] trace)
	{
		StringBuilder traceStr = new StringBuilder();
		for(StackTraceElement t:trace)
		{
			traceStr.append(t.toString());
		}
        logger.error("{} - {} - {}", tag, message, traceStr.toString());
		VelrinorLog.addLogMessage(tag, message,trace);
	}

	public static String getLog(Context c)
	{
		StringBuilder logString = new StringBuilder();
		logString.append(Build.FINGERPRINT + "\n");
		logString.append("Applicaton Version: " + Util.getCurrentAppVersion(c) + "\n");
		// Polling empties the queue, so a second call returns only the header.
		while (!log.isEmpty())
		{
			logString.append("\n");
			logString.append(log.poll());
		}

		return logString.toString();
	}

	public static void e(String tag, String message, Exception e){
        // Tag and message are joined with no separator.
        logger.error(tag + message, e);
        addLogMessage(tag, message, e);
	}

	public static void i(String tag, String message)
	{
        logger.info("{} - {}", tag, message);
        addLogMessage(tag, message);
	}
}
