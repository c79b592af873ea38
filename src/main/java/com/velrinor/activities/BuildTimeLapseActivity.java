/*
 * Shows progress while a background encoding service turns a photo series into a video, then opens
 * the show or share screen for the result. Intent extras supply the series filename, a share flag,
 * a known progress value and a finished flag. On resume, an existing video file skips encoding.
 * Otherwise the activity binds to the service, registers its Messenger and, unless progress was
 * supplied, asks for an encode. Replies to IncomingHandler drive the progress bar, the error exit
 * or the handoff. The result from the next screen is passed back to this activity's caller.
 */
package com.velrinor.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrinor.R;
import com.velrinor.model.PhotoSeries;
import com.velrinor.model.ThumbnailPhoto;
import com.velrinor.services.EncodingService;

import java.io.File;
import java.util.Random;

public class BuildTimeLapseActivity extends AppCompatActivity {
    public static final String TAG = "BuildTimeLapseActivity";
    Activity context;
    ProgressBar buildTimeLapseProgressBar;
    TextView buildTimeLapseProgressMessage;
    ImageView photoPreview;
    /**
     * mIsVisible is true only between onResume and onPause and decides whether showTimeLapse may
     * launch the next screen; mIsBound keeps the bindService result so doUnbindService unbinds at
     * most once per bind.
     */
    private boolean mIsVisible = false, mIsBound;
    /**
     * Stays -1 unless the BUILD_TIME_LAPSE_PROGRESS extra gives a value; any other value stops
     * sendEncodeVideoMessage from requesting a new encode.
     */
    private int _currentProgress = -1;
    /**
     * Set from the extras or by showTimeLapse, so onResume can finish the handoff if completion
     * was recorded while the screen was not resumed.
     */
    private boolean _encodingFinished = false;
    private boolean sharingVideo = false;
    Messenger mService = null;
    /**
     * Monitor object for updateProgress.
     */
    private Integer updateLock = 0;
    private int screenWidth;
    PhotoSeries _currentPhotoSeries;

    @Override
    protected void onPause() {
        mIsVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsVisible = true;

        // An existing output video means encoding is already done, so the service is not bound at
        // all.
        File f = new File(_currentPhotoSeries.getVideoAbsolutePath());
        if (f.exists()) {
            launchNextActivity();
        } else {
            // Resets the bar to zero and shows the first photo's thumbnail before the service
            // reports real progress.
            updateProgress(0);
            doBindService();
            // The binding just made is released again by showTimeLapse when completion was already
            // recorded.
            if (_encodingFinished) {
                showTimeLapse();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonActivityMethods.enableStrictModeIfRequired();

        context = this;

        setContentView(R.layout.build_time_lapse);

        doAdCall();

        Bundle extras = getIntent().getExtras();
        // Without an extras bundle the defaults are a null filename, no sharing, progress -1 and
        // not finished.
        String _photoSeriesFilename = (extras != null ? extras.getString("PHOTO_SERIES_FILENAME") : null);
        sharingVideo = (extras != null ? extras.getBoolean("SHARE_VIDEO") : false);
        _currentProgress = (extras != null ? extras.getInt("BUILD_TIME_LAPSE_PROGRESS", -1) : -1);
        _encodingFinished = (extras != null ? extras.getBoolean("BUILD_TIME_LAPSE_FINISHED") : false);

        _currentPhotoSeries = new PhotoSeries(_photoSeriesFilename);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setTitle("Building video of " + _currentPhotoSeries.getName());

        buildTimeLapseProgressBar = (ProgressBar)findViewById(R.id.build_timelapse_progress_bar);
        // The maximum is the photo count plus four, so a 10-photo series gives a bar of 14 steps.
        buildTimeLapseProgressBar.setMax(_currentPhotoSeries.numberOfPhotos()+4);

        photoPreview = (ImageView)findViewById(R.id.build_photo_series_preview_image);

        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Half of this pixel width is the decode size for preview thumbnails in updateProgress.
        screenWidth = displaymetrics.widthPixels;

        setupToolTip();
    }

    private void setupToolTip() {
        String[] tips = getResources().getStringArray(R.array.build_time_lapse_tips);
        TypedArray images = getResources().obtainTypedArray(R.array.build_time_lapse_tips_icons);

        Random rnd = new Random();
        // A uniform index over the tips; the icon array may be shorter, which the check below
        // handles.
        int tipIndex = rnd.nextInt(tips.length);

        TextView tipTextView = (TextView) findViewById(R.id.build_timelapse_tip_text);
        ImageView tipIconImageView = (ImageView) findViewById(R.id.build_timelapse_tip_icon);

        tipTextView.setText(tips[tipIndex]);
        tipTextView.setVisibility(View.VISIBLE);
        // Only tips with a matching icon entry make the icon view visible; an id of 0 or -1 leaves
        // whatever image the layout set.
        if (tipIndex < images.length()) {
            int icon = images.getResourceId(tipIndex, -1); // -1 is "default value"
            if (icon != -1 && icon != 0) { // We have a valid icon resource id
                tipIconImageView.setImageResource(icon);
            }
            tipIconImageView.setVisibility(View.VISIBLE);
        }

        // The TypedArray is released once its resource id has been read.
        images.recycle();
    }

    private void doAdCall() {
    }

    private void showTimeLapse() {
        // Unregisters and unbinds first, so the service no longer sends messages to this activity.
        doUnbindService();
        _encodingFinished = true;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The string resource id doubles as the notification id for the in-progress notification
        // being removed.
        mNotificationManager.cancel(R.string.build_photo_in_progress_notification_id);

        // When the screen is paused, the launch is left to onResume, which finds the finished
        // video or the finished flag.
        if (mIsVisible) {
            launchNextActivity();
        }
    }

    private void launchNextActivity() {
        // The SHARE_VIDEO extra picks between the two screens; both return through
        // onActivityResult.
        if (!sharingVideo) {
            CommonActivityMethods.launchShowTimeLapseActivity(context, _currentPhotoSeries);
        } else {
            CommonActivityMethods.launchShareTimeLapseActivity(context, _currentPhotoSeries);
        }
    }

    private void displayVideoEncodingFailedMessage() {
        Toast t = Toast.makeText(this, "Video encoding failed! If retrying fails, adjust your video settings", Toast.LENGTH_LONG);
        t.show();
    }

    public void updateProgress(int frameIndex) {
        synchronized (updateLock) {
            buildTimeLapseProgressBar.setProgress(frameIndex);
            // Indices past the last photo, such as the four extra steps, only move the bar and
            // keep the current preview.
            if (frameIndex < _currentPhotoSeries.getPhotos().size()) {
                // Frees the previous preview bitmap before a new one is decoded.
                CommonActivityMethods.recycleImageView(photoPreview);
                ThumbnailPhoto thumb = _currentPhotoSeries.getPhoto(frameIndex).getThumbnail();
                if (thumb != null) {
                    // Decoded at half the screen width in RGB_565, which stores fewer bytes per
                    // pixel than ARGB_8888.
                    Bitmap b = CommonActivityMethods.decodeFile(new File(thumb.getAbsolutePath()), screenWidth/2, Bitmap.Config.RGB_565);
                    photoPreview.setImageBitmap(b);
                }
            }
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mService = new Messenger(service);

            try {
                // Register this client with the service
                Message msg = Message.obtain(null, EncodingService.MSG_REGISTER_CLIENT);
                // replyTo lets the service send its progress, completion and error replies to
                // IncomingHandler.
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }

            // Registration is sent first, then the encode request, which is skipped when progress
            // came in the extras.
            sendEncodeVideoMessage();
            Toast.makeText(context, "Building video", Toast.LENGTH_SHORT).show();
         }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            Toast.makeText(context, "Service crashed", Toast.LENGTH_SHORT).show();
        }
    };


    class IncomingHandler  extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // For progress messages, arg1 carries the frame index that updateProgress shows.
            switch (msg.what) {
                case EncodingService.MSG_VIDEO_COMPLETED: // encoding finished
                    showTimeLapse();
                    break;
                case EncodingService.MSG_VIDEO_ERROR: // encoding failed
                    // On failure the activity unbinds, shows the error toast and closes without
                    // setting a result.
                    doUnbindService();
                    displayVideoEncodingFailedMessage();
                    finish();
                    break;
                case EncodingService.MSG_VIDEO_IN_PROGRESS: // encoding progress
                    updateProgress(msg.arg1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Created with the activity, so the Handler uses the looper of the thread that creates the
     * activity and replies run on that thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Binds through the application context, so doUnbindService must unbind through the same
     * context; mIsBound records whether binding started.
     */
    void doBindService() {
        // Establish a connection with the service.
        mIsBound = getApplicationContext().bindService(new Intent(context, EncodingService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Requests an encode only while no progress value was supplied, that is while _currentProgress
     * is -1; otherwise the registered client just receives updates.
     */
    protected void sendEncodeVideoMessage() {
        // If we're not already encoding ...
        if (_currentProgress == -1) {
            try {
                Message msg = Message.obtain(null, EncodingService.MSG_ENCODE_VIDEO);
                msg.replyTo = mMessenger;
                Bundle data = new Bundle();
                // Only the series name is sent, so the service has to find the series from that
                // name.
                data.putString("PHOTOSERIES_DATA", _currentPhotoSeries.getName());
                msg.setData(data);
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }
    }

    void doUnbindService() {
        // Both showTimeLapse and the error path call this, so the flag check keeps a second call
        // from unbinding again.
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, EncodingService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }

            // Detach our existing connection.
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the preview bitmap when the activity is destroyed.
        CommonActivityMethods.recycleImageView(photoPreview);
    }

    @Override
    public void onBackPressed() {
        // Back presses do nothing, so this screen stays open while encoding runs.
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Replies from the show or share screen are passed on as RESULT_OK with their build
        // status, or with an empty intent when no data came back, and this screen closes.
        if (requestCode == ActivityConstants.ACTIVITY_SHOW_TIMELAPSE || requestCode == ActivityConstants.ACTIVITY_SHARE_TIMELAPSE) {
            Intent i = new Intent();
            if (data != null) {
                i.putExtra("TIME_SERIES_BUILD_STATUS", data.getStringExtra("TIME_SERIES_BUILD_STATUS"));
            }
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    /**
     * Moves only the bar; unlike updateProgress it leaves the preview image unchanged and takes no
     * lock.
     */
    public void setEncodingProgress(int progress) {
        buildTimeLapseProgressBar.setProgress(progress);
    }
}
