package com.velrinor.scheduling;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs while the device is kept awake: a receiver takes the
 * static wake lock before it starts the service, and the lock is let go once the work is done.
 */
public abstract class WakefulIntentService extends IntentService {

	private static final String LOCK_NAME = "com.velrinor:WakefulIntentService";
	/**
	 * Static, so the receiver and the service share one lock across instances.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	/**
	 * Synchronized, so two callers cannot each create a lock.
	 */
	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			// Reference counted: each acquire needs its own release.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			// Created here if the process lost the static lock since the receiver took it.
			PowerManager.WakeLock lock = getLock(this);
			// On a reference-counted lock, release() with nothing held throws, so the lock is
			// released only when held.
			if (lock.isHeld()) lock.release();
		}
	}
}
