package com.velrinor.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velrinor.photosync.PhotoSyncAdapter;

/**
 * Service to handle photo sync. It instantiates the sync adapter and returns its
 * IBinder.
 */
public class PhotoSyncService extends Service {
	/**
	 * One adapter is shared by all instances in the process, and the lock guards its lazy
	 * creation.
	 */
	private static final Object sSyncAdapterLock = new Object();
	private static PhotoSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new PhotoSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// onCreate always runs before onBind, so the adapter exists here.
		return sSyncAdapter.getSyncAdapterBinder();
	}
	
	
}
