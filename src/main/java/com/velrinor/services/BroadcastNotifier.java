package com.velrinor.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcasts the progress of the video encoding to the receivers in this application.
 */
public class BroadcastNotifier {

	private Context mContext;

	public BroadcastNotifier(Context context) {
		// The service passes itself before it is attached: the broadcast manager is looked up when broadcasting
		mContext = context;
	}

	/**
	 * Broadcasts the encoding progress (-1 when the encoding failed).
	 * @param state the progress of the encoding
	 */
	public void broadcastIntentWithState(int state) {
		// LocalBroadcastManager delivers the intent only to receivers registered with it inside
		// this process. They read the progress from PROGRESS_EXTRA under BROADCAST_ACTION.
		Intent localIntent = new Intent();
		localIntent.setAction(EncodingServiceNew.BROADCAST_ACTION);
		localIntent.putExtra(EncodingServiceNew.PROGRESS_EXTRA, state);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
	}
}
