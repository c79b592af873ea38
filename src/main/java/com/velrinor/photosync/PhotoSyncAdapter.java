/*
 * Runs the photo sync when the sync framework calls it on its worker thread. It syncs only if
 * backup is enabled and the network rule allows it. The PhotoSyncer targets the remote folder from
 * preferences and runs to completion inside onPerformSync.
 */
package com.velrinor.photosync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.util.Util;
import com.velrinor.util.VelrinorLog;

/**
 * Sync adapter for the periodic photo sync: runs the PhotoSyncer when backup is on.
 */
public class PhotoSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "PhotoSyncAdapter";

    public PhotoSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Context cxt = getContext();
        if (GlobalPreferences.isSyncEnabled(cxt)) {
            // Wi-Fi-only off syncs on any network; Wi-Fi-only on syncs only while on Wi-Fi.
            if (Util.isOnWifi(cxt) || !GlobalPreferences.isSyncOverWifi(cxt)) {
                VelrinorLog.i(TAG, "Starting sync");
                PhotoSyncer syncer = new PhotoSyncer(cxt, GlobalPreferences.getRemoteVelriNorFolder(cxt));
                // Runs synchronously, so the sync lasts as long as this call.
                syncer.performSync();
            }
        }
    }
}
