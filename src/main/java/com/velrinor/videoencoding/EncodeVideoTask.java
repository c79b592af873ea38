package com.velrinor.videoencoding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import com.velrinor.activities.CommonActivityMethods;
import com.velrinor.model.Photo;
import com.velrinor.model.PhotoSeries;
import com.velrinor.model.PhotoSeriesSavingException;
import com.velrinor.util.BitmapMethodFork;
import com.velrinor.util.VelrinorLog;
import com.velrinor.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Async task that builds the time lapse video on a background thread using the native encoding bridge.
 * This is used when compatibility mode is set or the MediaCodec video pipeline is not supported.
 */
public class EncodeVideoTask extends AsyncTask<PhotoSeries, Integer, Long> {

	private static final String TAG = "EncodeVideoTask";
	private EncodingUserNotificationInterface notificationInterface;
	/**
	 * A running counter shared by the copy and append phases, and also returned from
	 * doInBackground.
	 */
	private int progress;

	private Context context;
	private static final int VIDEO_FPS = 30;

	public EncodeVideoTask(EncodingUserNotificationInterface encodingNotification,Context context) {
		this.notificationInterface = encodingNotification;
		this.context = context;
	}
	


	@Override
	protected Long doInBackground(PhotoSeries... params) {

		// Lets the debugger attach to this background thread in developer mode.
		if(CommonActivityMethods.DEVELOPER_MODE) Debug.waitForDebugger();
		// Only the first series passed in is encoded.
		encodePhotos(params[0]); //Should only be element[0]

		return (long) progress; //Don't currently do anything with this.
		
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		this.notificationInterface.setEncodingProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Long result) {
		// Also runs after a failed encoder start, so listeners see -1 and then completion.
		this.notificationInterface.EncodingFinished();

	}

	/**
	 * Encodes the photos of the series into the video, appending to the previous video when possible
	 * and rebuilding it from all frames otherwise.
	 */
	private void encodePhotos(PhotoSeries series) {
		// fps must be nonzero. The repeat count is 30 / fps in integer division: 10 fps gives 3
		// repeats, and 7 fps gives 4, not about 4.3.
		int fps = series.getSettings().getFps();

		//Calculate the number of times we should repeat each frame. If the video is 30 fps we don't need to repeat anything.
		int numberFrameRepeats = VIDEO_FPS / fps;

		PhotoADayNDKBridge ndkBridge = new PhotoADayNDKBridge();
		ndkBridge.initFFMPEG();

		//Init the notification (assume that we are starting from 0 even if appending)
		publishProgress(0);

		String photoADayPath = series.getPhotoSeriesDirectory().getAbsolutePath() ;

		//Files on the file system that are used to build the video
		
		String outputFilename = photoADayPath + "/video_new.3gp";
		// The new video is written to video_new.3gp and only renamed to the final path after
		// encoding stops.
		String prevFilename = series.getPreviousVideoAbsolutePath();
		String finalFilename = series.getVideoAbsolutePath();
		
		//File variables
		File videoFile = new File(outputFilename);
		File prevVideoFile = new File(prevFilename);
		File finalFile = new File(finalFilename);

		/*if prevVideoFile doesn't exist - build from all frames
		 * if the thumbnail frame from the last transformation doesn't exist build the whole video
		 * if the app version stored in the settings is less than the current version then build whole video*/
		boolean reconstructVideo = false;
		
		// With no previous video, the whole video is rebuilt. The cached alignment frame is
		// deleted because it no longer matches any video.
		if (prevVideoFile.exists())
		{
			reconstructVideo = false;
		}else
		{
			reconstructVideo = true;
			File prevAlignFrame = new File(series.getPreviousCacheFrameAbsolutePath(context));
			if (prevAlignFrame.exists())
			{
				prevAlignFrame.delete();
			}
		}

		File prevVideoFrame = new File(series.getPreviousCacheFrameAbsolutePath(context));

		// With face detection on, a missing cached frame forces a full rebuild.
		if (series.getSettings().useFaceDetection() && !prevVideoFrame.exists())
		{
			reconstructVideo = true;
		}

		// A video built by an older app version is always rebuilt.
		if (series.getSettings().getAppVersion() < Util.getCurrentAppVersion(context))
		{
			reconstructVideo = true;
		}

		//Init the video file for encoding
		int desiredVideoWidth = series.getSettings().getVideoWidth();
		int desiredVideoHeight = series.getSettings().getVideoHeight();
		// Output is always 30 fps; slower series rates come from repeating frames.
		int ret = ndkBridge.startEncoding("3gp", outputFilename, desiredVideoWidth, desiredVideoHeight,VIDEO_FPS);

		//Check the return was ok
		if (ret < 0)
		{
			//Let the asynctask notification know there was a problem
			publishProgress(-1);
		}else
		{

			// Append path: the previous video is first copied into the new output, and progress
			// rises once per copied frame until the bridge returns a negative value.
			if (!reconstructVideo && prevVideoFile.exists())
			{
				//Copy the previous video frame to this file
				publishProgress(progress);
				ret = ndkBridge.startCopyingPreviousVideo(prevFilename);
				
				if (ret < 0)
				{
					// If the previous video cannot be opened, this falls back to a full rebuild
					// into the output that is already open.
					reconstructVideo = true;
				}else{
					while((ret = ndkBridge.copyPreviousVideo()) >= 0)
					{
						progress++;
						//Update the progress for the notification
						publishProgress(progress);
					}

					ndkBridge.finishCopyingPreviousVideo();
				}
			}

			if (!reconstructVideo)
			{
				//starting frame is the last frame added to the video last time its built
				String lastPhotoAddedToVideo = series.getSettings().getLastPhotoAddedToVideo();
				// If the last added photo is not found, the index stays 0 and appending starts at
				// photo 1. For photos a, b, c with b recorded, only c is appended.
				int lastPhotoIndex = 0;
				for (int i = 0; i < series.getPhotos().size(); i++)
				{
					if (series.getPhoto(i).getFilename().equals(lastPhotoAddedToVideo)) {
						lastPhotoIndex = i;
						break;
					}
				}

				for (int i = lastPhotoIndex + 1; i < series.getPhotos().size(); i++)
				{
					appendFrame(series, i, numberFrameRepeats, ndkBridge, context);
				}

				// Progress rises once for the whole append phase, not once per frame.
				progress++;
				//Update the progress for the notification
				publishProgress(progress);

			}else
			{
				//The video needs to be completely rebuilt
				int startFrame = 0;
				for (int i = startFrame; i < series.numberOfPhotos(); i++)
				{
					appendFrame(series, i, numberFrameRepeats, ndkBridge, context);
					// Progress is set to the photo index, so for n photos the last value published
					// is n - 1.
					progress = i;
					//Update the progress for the notification
					publishProgress(progress);
				}
			}

		//Stop encoding the video
		if(CommonActivityMethods.DEVELOPER_MODE) Log.i(TAG,"About to stop encoding");
		// Only reached when the encoder started; every later step is inside this branch.
		ndkBridge.stopEncoding();
		//Delete any fully encoded file that may or may not exist and rename files.
		if(prevVideoFile != null && prevVideoFile.exists()) prevVideoFile.delete();
		videoFile.renameTo(finalFile);

		//Save the most recent photo added so if interrupted the next build will continue where it was interrupted
		if (series.getMostRecentPhoto() != null) series.getSettings().setLastPhotoAddedToVideo(series.getMostRecentPhoto().getFilename());

		//Save the latest version of the app
		if (series.getSettings().getAppVersion() < Util.getCurrentAppVersion(context))
		{
			// Storing the current version lets the next build append instead of rebuilding.
			series.getSettings().setAppVersion(Util.getCurrentAppVersion(context));
		}

		// A failed save is only logged; the new video is already in place.
		try
		{
			series.saveSettings();
		}
		catch(PhotoSeriesSavingException e)
		{
			VelrinorLog.e(TAG, e.getMessage(), e);
		}
		}
	}

	/**
	 * Writes the face aligned or screen fitted version of a photo to the cache and encodes it into the video.
	 * 
	 * @param series
	 * @param photoNumber
	 * @param numFrameRepeats
	 * @param ndkBridge
	 * @param context
	 * @return
	 */
	public int appendFrame(PhotoSeries series, int photoNumber, int numFrameRepeats, PhotoADayNDKBridge ndkBridge, Context context){
		// Returns the task's progress in the face-detection branch and the encoder result
		// otherwise; the callers shown ignore it.
		String currentFrameFilename = series.getPhoto(photoNumber).getAbsolutePath();
        if(CommonActivityMethods.DEVELOPER_MODE) Log.i(TAG,"Appending frame " + currentFrameFilename);
		int progress = 0;
		int ret;
		File cacheDir = series.getCacheDir(context);
		String newAlignedFrame = "new_aligned_frame.jpg";
		String newTranformedFrame = "new_transformed_frame.jpg";

		Photo photo = series.getPhoto(photoNumber);
		boolean isPhotoLandScape = photo.isPhotoLandscape();
		boolean isPhotoSeriesLandscape = series.getSettings().isPhotoLandscape();

		FaceDetection faceDetection = new FaceDetection(context);
		
		// Photo 0 takes the plain fit path, since it is the reference that later frames are
		// aligned to.
		if (series.getSettings().useFaceDetection() && photoNumber != 0)
		{
            String newFrameFilename = currentFrameFilename;
            // The reference is always the first photo, not the preceding one.
            Photo previousPhoto = series.getPhoto(0);
			File oldFrame = new File(series.getPreviousCacheFrameAbsolutePath(context));
			File newFrameFile = new File(cacheDir, newAlignedFrame);
			try
			{
				Photo currentPhoto = series.getPhoto(photoNumber);
				Bitmap currentPhotoThumb = CommonActivityMethods.decodeFile(currentPhoto.getThumbnail().getFile());
				Bitmap previousBitmapThumb = CommonActivityMethods.decodeFile(previousPhoto.getThumbnail().getFile());
				OutputStream out = new FileOutputStream(newFrameFile);
				Matrix m= faceDetection.getFaceAlignmentMatrix(previousBitmapThumb, currentPhotoThumb, currentPhoto.getWidth(), currentPhoto.getHeight());
				// Combines the face alignment with the fit into the video size.
				m = Photo.getTransformationMatrixFittedToScreenSpace(
						currentPhoto.getWidth(), currentPhoto.getHeight(),
						currentPhoto.getWidth(),currentPhoto.getHeight(),
						series.getSettings().getVideoWidth(),series.getSettings().getVideoHeight(),m);
				if (currentPhotoThumb != null) currentPhotoThumb.recycle();
				if (previousBitmapThumb != null) previousBitmapThumb.recycle();
				Bitmap bmp = CommonActivityMethods.decodeFile(new File(newFrameFilename));
				if (bmp != null)
				{
					Bitmap trans = BitmapMethodFork.createBitmap(bmp, series.getSettings().getVideoWidth(),
						series.getSettings().getVideoHeight(), m, true);
                    bmp.recycle();
					if (trans != null && out!=null && !trans.isRecycled()){
						trans.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        trans.recycle();
					}
				}
				// Closed before the encoder reads the file.
				out.close();
				ndkBridge.encodeJPGtoMPEG(newFrameFile.getAbsolutePath(), numFrameRepeats);
			} catch (FileNotFoundException e)
			{
				// If the aligned frame cannot be written, the original photo is encoded without
				// alignment.
				ndkBridge.encodeJPGtoMPEG(currentFrameFilename, numFrameRepeats);
				VelrinorLog.e("PhotoADay video encoding", e.getMessage(), e);

			}catch(IOException f)
			{
				ndkBridge.encodeJPGtoMPEG(currentFrameFilename, numFrameRepeats);
				VelrinorLog.e("com.photoaday", f.getMessage(), f);
			}
			
			if(oldFrame.exists()){
				oldFrame.delete();
			}

			// The aligned frame becomes the cached frame that encodePhotos checks on the next
			// build.
			newFrameFile.renameTo(oldFrame);
			progress = this.progress;
		}else
		{
			Bitmap bmp = null;
			File newFrameFile = new File(cacheDir, newTranformedFrame);
			try{
				OutputStream out = new FileOutputStream(newFrameFile);
				bmp = CommonActivityMethods.decodeFile(new File(currentFrameFilename),
						series.getSettings().getVideoWidth());
				if (bmp != null)
				{
					int bmpWidth;
					int bmpHeight;
					// When photo and series orientation differ, width and height are swapped so
					// the aspect ratio uses the rotated bounds.
					if (isPhotoLandScape == isPhotoSeriesLandscape) //simple case (portrait + portrait/landscape - landscape)
					{
						bmpWidth = bmp.getWidth();
						bmpHeight = bmp.getHeight();
						
					}else  //complicated case, portrait photo in landscape mode
					{
						//rotate the bitmap bounds 
						bmpWidth = bmp.getHeight();
						bmpHeight = bmp.getWidth();
						
					}
					//need to resize background to an appropriate size so it doesn't over scale video

					//scale in different ways depending on aspect ratio
					int newBmpWidth;
					int newBmpHeight;
					float bmpAspectRatio = (float)bmpWidth/(float)bmpHeight;
					float videoAspectRatio = (float)series.getSettings().getVideoWidth()/(float)series.getSettings().getVideoHeight();

					// Pads to the video aspect ratio. For 1600x900 into 640x480, the width is kept
					// and the height becomes 1200. For 900x1600, the height is kept and the width
					// becomes 2133.
					if (bmpAspectRatio > videoAspectRatio)
					{

						//preserve width
						//use aspectRatio to work out height
						//work out vertical gap using newHeight and bmpHeight
							newBmpWidth = bmpWidth;
				            newBmpHeight = (int)((float)bmpWidth/videoAspectRatio);
					}else //bmpAspectRatio <= videoAspectRatio
					{
						//preserve height
						//use aspectRatio to work out width
						//work out gap using newWidth and bmpWidth
							newBmpHeight = bmpHeight;
				            newBmpWidth = (int)((float)bmpHeight * videoAspectRatio);
					}

					// Maps the decoded bitmap into the padded canvas.
					Matrix m= photo.getTransformationMatrixFittedToScreenSpace(bmp.getWidth(),bmp.getHeight(),newBmpWidth,newBmpHeight);
					Bitmap resizedBitmap = BitmapMethodFork.createBitmap(bmp, newBmpWidth, newBmpHeight, m,
								true);

					     bmp.recycle();

					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					resizedBitmap.recycle();
				}
				out.close();

			}catch(FileNotFoundException e){
				VelrinorLog.e("PhotoADay video encoding",e.getMessage(),e);
			}catch(IOException f){
				VelrinorLog.e("com.photoaday",f.getMessage(),f);
			}finally{
				if (bmp != null) bmp.recycle();
			}

			String newFrameFilename = newFrameFile.getAbsolutePath();
			ret = ndkBridge.encodeJPGtoMPEG(newFrameFilename, numFrameRepeats);
			progress = ret;
		}
		
		return progress;
	}
	
}
