package com.velrinor.videoencoding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;

import com.velrinor.activities.CommonActivityMethods;
import com.velrinor.model.Photo;
import com.velrinor.model.PhotoSeries;
import com.velrinor.model.PhotoSeriesSavingException;
import com.velrinor.util.VelrinorLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Async task that builds the time lapse video on a background thread with Android's MediaCodec
 * H.264 encoder, muxed into an .mp4 file. Each photo becomes one frame, shown for 1/fps seconds.
 * This is the default pipeline when compatibility mode is off.
 */
public class EncodeVideoWithMediaCodecTask extends AsyncTask<PhotoSeries, Integer, Long> {

	private static final String TAG = "EncodeVideoWithMediaCodecTask";
	private static final String MIME_TYPE = "video/avc";
	/**
	 * 4 Mbit/s, whatever the resolution.
	 */
	private static final int BIT_RATE = 4000000;
	/**
	 * One key frame per second of video.
	 */
	private static final int I_FRAME_INTERVAL = 1;
	/**
	 * 10 ms wait for each dequeue call.
	 */
	private static final long TIMEOUT_USEC = 10000;

	private EncodingUserNotificationInterface notificationInterface;
	private Context context;
	/**
	 * Index of the last frame encoded. It is also the task's result.
	 */
	private int progress;

	private MediaCodec encoder;
	private MediaMuxer muxer;
	private MediaCodec.BufferInfo bufferInfo;
	private int trackIndex;
	private boolean muxerStarted;

	public EncodeVideoWithMediaCodecTask(EncodingUserNotificationInterface encodingNotification, Context context) {
		this.notificationInterface = encodingNotification;
		this.context = context;
	}

	@Override
	protected Long doInBackground(PhotoSeries... params) {

		// Lets the debugger attach to this background thread in developer mode.
		if(CommonActivityMethods.DEVELOPER_MODE) Debug.waitForDebugger();
		// Only the first series passed in is encoded.
		encodePhotos(params[0]); //Should only be element[0]

		return (long) progress;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		this.notificationInterface.setEncodingProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Long result) {
		this.notificationInterface.EncodingFinished();
	}

	private void encodePhotos(PhotoSeries series) {
		int width = series.getSettings().getVideoWidth();
		int height = series.getSettings().getVideoHeight();
		int fps = series.getSettings().getFps();
		File videoFile = new File(series.getVideoAbsolutePath());

		publishProgress(0);

		boolean failed = false;
		try {
			prepareEncoder(width, height, fps, videoFile.getAbsolutePath());

			FaceDetection faceDetection = series.getSettings().useFaceDetection() ? new FaceDetection(context) : null;
			Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(frame);
			// Width and height must be even so that the 2x2 chroma sampling fills the buffer
			// exactly.
			int[] argb = new int[width * height];
			// The Y plane plus a half-size interleaved UV plane, e.g. 640x480 gives 307200 +
			// 153600 = 460800 bytes.
			byte[] yuv = new byte[width * height * 3 / 2];

			for (int i = 0; i < series.numberOfPhotos(); i++) {
				drawPhoto(series, i, canvas, faceDetection);
				frame.getPixels(argb, 0, width, 0, 0, width, height);
				argbToYuv420SemiPlanar(argb, yuv, width, height);
				// Microseconds as a long, so the product can't overflow an int. E.g. at fps 10,
				// frame 3 starts at 300000 us.
				queueFrame(yuv, i * 1000000L / fps, false);
				drainEncoder(false);
				progress = i;
				// Progress runs from 0 to numberOfPhotos - 1; -1 means failure.
				publishProgress(progress);
			}
			// The end-of-stream marker is stamped just after the last frame's display time.
			queueFrame(null, series.numberOfPhotos() * 1000000L / fps, true);
			// Blocks until the encoder has passed every queued frame to the muxer.
			drainEncoder(true);
			frame.recycle();
		} catch (IOException e) {
			VelrinorLog.e(TAG, e.getMessage(), e);
			failed = true;
		} catch (IllegalStateException e) {
			// MediaCodec.CodecException is an IllegalStateException
			VelrinorLog.e(TAG, e.getMessage(), e);
			failed = true;
		} finally {
			// Runs on failure too, so the codec and muxer are always released. Stopping the muxer
			// finishes the file.
			releaseEncoder();
		}

		if (failed) {
			// A failed run deletes the partly written file.
			if (videoFile.exists()) videoFile.delete();
			publishProgress(-1);
			return;
		}

		//Save the most recent photo added to the video
		if (series.getMostRecentPhoto() != null) series.getSettings().setLastPhotoAddedToVideo(series.getMostRecentPhoto().getFilename());
		try {
			// A failed save is only logged; the finished video is kept.
			series.saveSettings();
		} catch (PhotoSeriesSavingException e) {
			VelrinorLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Draws the photo into the video frame through its transformation matrix fitted to the frame,
	 * or, when the series uses face detection, through the matrix that moves its face onto the face
	 * of the first photo.
	 */
	private void drawPhoto(PhotoSeries series, int photoNumber, Canvas canvas, FaceDetection faceDetection) {
		// Clears the previous frame. The bars around a fitted photo, and the whole frame when
		// decoding fails, stay black.
		canvas.drawColor(Color.BLACK);
		Photo photo = series.getPhoto(photoNumber);
		Bitmap bmp = CommonActivityMethods.decodeFile(photo.getFile(), canvas.getWidth());
		// An unreadable photo still takes up a frame of the video.
		if (bmp == null) return;

		Matrix m;
		// The first photo is the one the others are aligned to, so it keeps its own matrix.
		if (faceDetection != null && photoNumber != 0) {
			Bitmap firstPhotoThumb = CommonActivityMethods.decodeFile(series.getPhoto(0).getThumbnail().getFile());
			Bitmap currentPhotoThumb = CommonActivityMethods.decodeFile(photo.getThumbnail().getFile());
			// The faces are found on the thumbnails. The photo's full size is passed so the matrix
			// fits the full photo.
			Matrix faceMatrix = faceDetection.getFaceAlignmentMatrix(firstPhotoThumb, currentPhotoThumb, photo.getWidth(), photo.getHeight());
			if (firstPhotoThumb != null) firstPhotoThumb.recycle();
			if (currentPhotoThumb != null) currentPhotoThumb.recycle();
			m = Photo.getTransformationMatrixFittedToScreenSpace(photo.getWidth(), photo.getHeight(),
					bmp.getWidth(), bmp.getHeight(), canvas.getWidth(), canvas.getHeight(), faceMatrix);
		} else {
			m = photo.getTransformationMatrixFittedToScreenSpace(bmp.getWidth(), bmp.getHeight(), canvas.getWidth(), canvas.getHeight());
		}
		canvas.drawBitmap(bmp, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		bmp.recycle();
	}

	private void prepareEncoder(int width, int height, int fps, String outputPath) throws IOException {
		bufferInfo = new MediaCodec.BufferInfo();
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		// Must match the NV12 layout written by argbToYuv420SemiPlanar.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

		encoder = MediaCodec.createEncoderByType(MIME_TYPE);
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		encoder.start();

		// The muxer can't be started yet: its track needs the encoder's output format, which
		// arrives with INFO_OUTPUT_FORMAT_CHANGED.
		muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		trackIndex = -1;
		muxerStarted = false;
	}

	/**
	 * Hands one frame (or, with endOfStream, the end of the stream) to the encoder.
	 */
	@SuppressWarnings("deprecation")
	private void queueFrame(byte[] frame, long presentationTimeUs, boolean endOfStream) {
		int index = encoder.dequeueInputBuffer(TIMEOUT_USEC);
		// While no input buffer is free, output is drained so the encoder can release input
		// buffers.
		while (index < 0) {
			drainEncoder(false);
			index = encoder.dequeueInputBuffer(TIMEOUT_USEC);
		}
		// getInputBuffer exists from API 21; older devices index the buffer array.
		ByteBuffer input = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? encoder.getInputBuffer(index) : encoder.getInputBuffers()[index];
		// Resets position and limit so the frame is written from the start of the buffer.
		input.clear();
		if (endOfStream) {
			// The end-of-stream buffer carries no data, only the flag and a timestamp.
			encoder.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		} else {
			input.put(frame);
			encoder.queueInputBuffer(index, 0, frame.length, presentationTimeUs, 0);
		}
	}

	/**
	 * Writes the encoder's output to the muxer. Without endOfStream it returns when no more output is
	 * ready, with endOfStream when the encoder has passed the end of the stream.
	 */
	@SuppressWarnings("deprecation")
	private void drainEncoder(boolean endOfStream) {
		while (true) {
			int status = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
			if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// At end of stream the loop keeps waiting until the encoder sets
				// BUFFER_FLAG_END_OF_STREAM.
				if (!endOfStream) break;
			} else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				trackIndex = muxer.addTrack(encoder.getOutputFormat());
				// The muxer starts here, once, with the track from the encoder's real output
				// format.
				muxer.start();
				muxerStarted = true;
			} else if (status >= 0) {
				ByteBuffer output = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? encoder.getOutputBuffer(status) : encoder.getOutputBuffers()[status];
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config is in the format the muxer was started with
					bufferInfo.size = 0;
				}
				// Samples that arrive before the muxer has started are dropped.
				if (bufferInfo.size != 0 && muxerStarted) {
					output.position(bufferInfo.offset);
					// The muxer reads only the sample's range of the shared buffer.
					output.limit(bufferInfo.offset + bufferInfo.size);
					muxer.writeSampleData(trackIndex, output, bufferInfo);
				}
				// Every output buffer goes back to the codec, written or not. Otherwise the
				// encoder runs out of buffers.
				encoder.releaseOutputBuffer(status, false);
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
			}
		}
	}

	private void releaseEncoder() {
		if (encoder != null) {
			try {
				// stop throws when the codec is in an error state. release must still run after
				// it.
				encoder.stop();
			} catch (IllegalStateException e) {
				VelrinorLog.e(TAG, e.getMessage(), e);
			}
			encoder.release();
			encoder = null;
		}
		if (muxer != null) {
			// Stopping a muxer that never started throws IllegalStateException.
			if (muxerStarted) {
				try {
					muxer.stop();
				} catch (IllegalStateException e) {
					VelrinorLog.e(TAG, e.getMessage(), e);
				}
			}
			muxer.release();
			muxer = null;
		}
	}

	/**
	 * Converts ARGB pixels to YUV 4:2:0 with the U and V samples interleaved (NV12), the input the
	 * encoder is configured for.
	 */
	private static void argbToYuv420SemiPlanar(int[] argb, byte[] yuv, int width, int height) {
		int uvIndex = width * height;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int pixel = argb[j * width + i];
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = pixel & 0xff;
				// Integer BT.601 with limited range: black gives 16 and white gives ((220 * 255 +
				// 128) >> 8) + 16 = 235. Alpha is ignored.
				yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				// Each 2x2 block takes its chroma from its top left pixel, without averaging. U is
				// written before V.
				if (j % 2 == 0 && i % 2 == 0) {
					yuv[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					yuv[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
	}
}
