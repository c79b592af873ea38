package com.velrinor.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velrinor.R;
import com.velrinor.activities.BuildTimeLapseActivity;
import com.velrinor.model.PhotoSeries;
import com.velrinor.util.VelrinorLog;
import com.velrinor.videoencoding.EncodeVideoTask;
import com.velrinor.videoencoding.EncodeVideoWithMediaCodecTask;
import com.velrinor.videoencoding.EncodingUserNotificationInterface;

/**
 * Bound service that runs one encoding at a time and reports its progress and completion to a
 * single registered client through Messenger messages.
 */
public class EncodingService extends Service implements EncodingUserNotificationInterface
{
    public static final String PHOTOSERIES_DATA = "PHOTOSERIES_DATA";
    
    /** For showing and hiding our notification. */
    NotificationManager mNM;
    /** The currently registered client. */

    public Messenger clientMessenger;
    
    /** Command to the service to register a client, receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client where callbacks should be sent.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    
    /** Command to the service to unregister a client, or stop receiving callbacks
     * from the service.
     */
    public static final int MSG_UNREGISTER_CLIENT = 2;
 
    public static final int MSG_ENCODE_VIDEO = 3;

    public static final int MSG_VIDEO_ERROR = 4;

    public static final int MSG_VIDEO_COMPLETED = 5;
    
    public static final int MSG_VIDEO_IN_PROGRESS = 7;

    int mValue = 0;
    
    private Intent notifyIntent;
    
    private int serviceId = 377950;

    private int encodingProgress = 0;

    private boolean encodingFinished = false;

    private PhotoSeries _currentPhotoSeries = null;
    
    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        /**
         * Together with encodingFinished, this decides whether MSG_ENCODE_VIDEO starts a new
         * encoding or only reports that the last one is done.
         */
        private boolean startedEncoding = false;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // Only one client is kept, so a later registration replaces the earlier one.
                    clientMessenger = msg.replyTo;
                    break;
                case MSG_UNREGISTER_CLIENT:
                    clientMessenger = null;
                    break;
                case MSG_ENCODE_VIDEO:
                    // The bundle must carry PHOTOSERIES_DATA, because the comparison below calls
                    // equals on this name once a series is current.
                    String photoSeriesName = msg.getData().getString(PHOTOSERIES_DATA);
                    
                    //Check to see if a new video is being encoded
                    if (_currentPhotoSeries != null)
                    {
                        // A different series name resets both flags so a new encoding starts. The
                        // same name does nothing while encoding, and re-sends completion once it
                        // has finished.
                        if (!photoSeriesName.equals(_currentPhotoSeries.getName()))
                        {
                            startedEncoding = false;
                            encodingFinished = false;
                        }
                    }
                    
                    if (!startedEncoding){
                        PhotoSeries series = new PhotoSeries(photoSeriesName);
                        startEncoding(series);
                        startedEncoding = true;
                    }
                    else if (encodingFinished){
                        // A repeated request for a finished series only re-sends
                        // MSG_VIDEO_COMPLETED and does not encode again.
                        updateIntent(MSG_VIDEO_COMPLETED);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    @Override
    public void onCreate()
    {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying service");
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * A client that binds again after the encoding has finished gets the completion notification
     * and message once more.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        
        if (encodingFinished)
            EncodingFinished();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * A string resource id serves as the notification id. EncodingFinished cancels the in-progress
     * id directly.
     */
    private final int BUILD_COMPLETED_NOTIFICATION = R.string.build_photo_completed_notification_id;
    
    private final int BUILD_IN_PROGRESS_NOTIFICATION = R.string.build_photo_in_progress_notification_id;

    /**
     * Show a notification while this service is running.
     */
    private void showNotification(CharSequence titleText, CharSequence detailText, int notificationId)
    {
        // Nothing is shown before startEncoding sets the series, because getNotification reads its
        // name.
        if (_currentPhotoSeries != null)
        {
            // Build the notification
            Notification notification = getNotification(titleText,detailText);
            // Send the notification.
            // We use a resource id because it is a unique number.  We use it later to cancel.
            mNM.notify(notificationId, notification);
        }
       
    }

    private String TAG = "PhotoADay LocalService";
    
    @Override
    public void setEncodingProgress(int progress)
    {
        // A progress of -1 means an error. Any other value is stored and sent to the client in
        // arg1.
        if (progress == -1)
        {
            updateIntent(MSG_VIDEO_ERROR);
        }
        else
        {
            encodingProgress = progress;
            updateIntent(MSG_VIDEO_IN_PROGRESS);
        }
    }

    @Override
    public void EncodingFinished()
    {
        // Set first, so that onRebind and later MSG_ENCODE_VIDEO requests see the finished state.
        encodingFinished = true;
        // This is the same id as BUILD_IN_PROGRESS_NOTIFICATION.
        mNM.cancel(R.string.build_photo_in_progress_notification_id);
        showNotification(getText(R.string.build_photo_service_completed_title), getText(R.string.build_photo_service_completed), BUILD_COMPLETED_NOTIFICATION );
        Message msg = Message.obtain(null, MSG_VIDEO_COMPLETED);
        msg.replyTo = mMessenger; //Not sure why we would need to do this.
        try
        {
            if (clientMessenger != null) clientMessenger.send(msg);
            else Log.i(TAG, "No client listener");
        }
        catch (RemoteException e2)
        {
            // The client is dead.
            VelrinorLog.e(TAG, e2.getMessage(), e2);
        }
    }

    /**
     * Sends msg_value with the current progress in arg1. With no client registered, the message is
     * dropped and logged. A RemoteException is logged but the client is kept.
     */
    private void updateIntent(int msg_value)
    {
        Message msg = Message.obtain(null, msg_value);
        msg.replyTo = mMessenger; //Not sure why we would need to do this.
        msg.arg1 = encodingProgress;
        try
        {
            if (clientMessenger != null) clientMessenger.send(msg);
            else Log.i(TAG, "No client listener");
        }
        catch (RemoteException e2)
        {
            // The client is dead.
            VelrinorLog.e(TAG, e2.getMessage(), e2);
        }
    }

    /**
     * Call the video building AsyncTask, using the PhotoSeries that needs to be built
     * @param series PhotoSeries to build
     */
    public void startEncoding(PhotoSeries series)
    {
        // Must be set before showNotification, which shows nothing while it is null.
        _currentPhotoSeries = series;
        showNotification(getText(R.string.build_photo_service_in_progress_title), getText(R.string.build_photo_service_in_progress), BUILD_IN_PROGRESS_NOTIFICATION );
        if (_currentPhotoSeries.getSettings().useCompatibilityModeOrNewVideoPipelineNotSupported())
        {
            new EncodeVideoTask(this,this).execute(this._currentPhotoSeries);
        }else
        {
            new EncodeVideoWithMediaCodecTask(this,this).execute(this._currentPhotoSeries);
        }
    }

    /**
     * Builds a notification whose tap reopens BuildTimeLapseActivity with the series name,
     * progress and finished state as they are when it is built.
     */
    private Notification getNotification(CharSequence titleText, CharSequence text) {
        // Create the Intent that fires when the notification is tapped.
        //Build the intent to view this PhotoADay
        notifyIntent = new Intent(this,BuildTimeLapseActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running instance at the top of the task instead of
        // stacking a new one.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyIntent.putExtra("PHOTO_SERIES_FILENAME", _currentPhotoSeries.getName());
        notifyIntent.putExtra("BUILD_TIME_LAPSE_PROGRESS", encodingProgress);
        notifyIntent.putExtra("BUILD_TIME_LAPSE_FINISHED", encodingFinished);
        notifyIntent.putExtra("BUILD_NEW_PHOTO", false);
        
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are replaced by the latest ones. Tapping an older
        // notification therefore opens with the newest state.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(titleText)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setChannelId("VELRINOR_DEFAULT_CHANNEL")
                .build();
        return notification;
    }
}
