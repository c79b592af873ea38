package com.velrinor.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.velrinor.model.PhotoSeries;
import com.velrinor.util.VelrinorLog;
import com.velrinor.videoencoding.EncodeVideoTask;
import com.velrinor.videoencoding.EncodeVideoWithMediaCodecTask;
import com.velrinor.videoencoding.EncodingUserNotificationInterface;

import java.util.concurrent.ExecutionException;

/**
 * This class handles the video encoding on the background. The activity is not allowed
 * to handle the encoding, because it might be killed when another activity is launched which might lead to
 * corrupt video.
 */
public class EncodingServiceNew extends IntentService implements EncodingUserNotificationInterface{
	
	/**
	 * Stays false for a new instance. Within one instance, only the first intent that carries a
	 * name starts an encoding, and later intents are ignored.
	 */
	private boolean isEncodingStarted = false;
	public static final String PHOTO_SERIES_NAME_EXTRA = "PHOTO_SERIES_NAME";
	
	 public static final String BROADCAST_ACTION = "com.velrinor.services.PROGRESS_BROADCAST";
	 public static final String PROGRESS_EXTRA = "PROGRESS";
	 private BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);

/**
   * A constructor is required, and must call the super IntentService(String)
   * constructor with a name for the worker thread.
   */
  public EncodingServiceNew() {
      // This name is only the name of the worker thread.
      super("HelloIntentService");
  }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
      //Extract the PhotoSeries name from the intent
  	  String photoSeriesName = intent.getExtras().getString(PHOTO_SERIES_NAME_EXTRA);
  	  
  	  // Intents without a series name do nothing.
  	  if (photoSeriesName != null){
  			PhotoSeries series = new PhotoSeries(photoSeriesName);
  			if (!isEncodingStarted){
	  			this.startEncoding(series);
	  			isEncodingStarted = true;
  			}
  	  }
      
  }
  
  /**
   * Call the video building AsyncTask, using the PhotoSeries that needs to be built, and wait
   * until it has built the video: the service stops when onHandleIntent returns
   * @param series PhotoSeries to build
   */
  private void startEncoding(PhotoSeries series)
  {
      AsyncTask<PhotoSeries, Integer, Long> task;
      if (series.getSettings().useCompatibilityModeOrNewVideoPipelineNotSupported())
      {
          task = new EncodeVideoTask(this,this).execute(series);
      }else
      {
          task = new EncodeVideoWithMediaCodecTask(this,this).execute(series);
      }
      try {
          // Blocks the worker thread until the task ends, so onHandleIntent does not return and
          // stop the service in the middle of an encoding.
          task.get();
      } catch (InterruptedException | ExecutionException e) {
          VelrinorLog.e("EncodingServiceNew", e);
      }
  }

	/**
	 * Completion is not reported; receivers only get the progress broadcasts.
	 */
	@Override
	public void EncodingFinished() {
	}

	/**
	 * Every value is forwarded, including -1.
	 */
	@Override
	public void setEncodingProgress(int progress) {
		// Broadcasts the Intent to receivers in this application.
        this.mBroadcaster.broadcastIntentWithState(progress);	
	}

}
