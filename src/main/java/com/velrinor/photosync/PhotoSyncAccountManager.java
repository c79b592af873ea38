/*
 * Holds a Context given at construction; it has no other members.
 */
package com.velrinor.photosync;

import android.content.Context;

public class PhotoSyncAccountManager {

    private Context mContext;

    public PhotoSyncAccountManager(Context context) {
        mContext = context;
    }

}
