package com.velrinor.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Handler;

import com.velrinor.activities.CommonActivityMethods;
import com.velrinor.util.VelrinorLog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Decodes images on a thread pool, caches them, and gives them to listeners on the thread that
 * built the loader.
 */
public class ImageThreadLoader {
    private static final String TAG = "ImageThreadLoader";

    private final ArrayList<QueueItem> Queue = new ArrayList<QueueItem>();
    private ThreadPoolExecutor mThreadPool;
    private int imageWidth;
    private int imageHeight;
    
    RejectedExecutionHandler executionHandler = new MyRejectedExecutionHandelerImpl();    
    
    private ImageCache mImageCache;
    /**
     * Bound to the looper of the constructing thread. That thread must have a looper, and listener
     * callbacks run on it.
     */
    private final Handler handler = new Handler();
    private Thread thread;
   
    BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    public ImageThreadLoader(int imageWidth, int imageHeight) {
    	this.imageWidth = imageWidth;
    	this.imageHeight = imageHeight;
        // The work queue is unbounded, so the pool never grows past its 2 core threads. Rejection
        // happens only after shutdown. Idle core threads exit after 10 seconds.
        mThreadPool = new ThreadPoolExecutor(2, 20, 10, TimeUnit.SECONDS, workQueue, executionHandler);
        mThreadPool.allowCoreThreadTimeOut(true);
    }

    public interface ImageLoadedListener {
        public void imageLoaded(Bitmap imageBitmap);
    }

    /**
     * Always returns null; the bitmap arrives only through the listener. A decode is queued even
     * when the cache holds the image.
     */
    public Bitmap loadImage(String uri, ImageLoadedListener imageLoadedListener) {
        loadImageFromCache(uri);
        final QueueItem item = new QueueItem();
        item.uri = uri;
        item.listener = imageLoadedListener;
        mThreadPool.execute(item);
        return null;
    }
    
    public Bitmap loadImageFromCache(String uri)
    {
        if (mImageCache != null) {
            // String.valueOf turns a null uri into the key "null".
            Bitmap bmp = mImageCache.getBitmapFromMemCache(String.valueOf(uri));
            if (bmp != null) {
                return bmp;
            }
        }
        return null;    	
    }
    
    public static Bitmap readBitmapFromFile(String uri) {
    	return CommonActivityMethods.decodeFile(new File(uri), 192);
    }
    
    public void setImageCache(ImageCache cache) {
        mImageCache = cache;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    private final class QueueItem implements Runnable {
        public String uri;
        public ImageLoadedListener listener;

        @Override
        public void run() {
        	if (CommonActivityMethods.DEVELOPER_MODE) Debug.waitForDebugger();
        	// decodeSampledBitmapFromFile is static synchronized, so decodes run one at a time
        	// across all pool threads and all loaders.
        	final Bitmap bmp = decodeSampledBitmapFromFile(this.uri, imageWidth, imageHeight);
        	
            if (bmp != null && mImageCache != null) {
                // add bitmap to cache
                mImageCache.addBitmapToCache(uri, bmp);
            }

            // on the UI thread; a null bitmap tells the listener it has failed
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.imageLoaded(bmp);
                    }
                }
            });
        }
    }

    private class MyRejectedExecutionHandelerImpl implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            // A rejected item is only logged, and its listener is never called.
            VelrinorLog.e(TAG, runnable.toString() + " : I've been rejected ! ");
        }   
    }
    
    
    /**
     * Reads an image from a file and returns the resulting bitmap, subsampled
     * to roughly the requested size.
     * @param filename the filename of the image file to be read in.
     * @param reqWidth the requested width
     * @param reqHeight the requested height
     * @return the decoded bitmap, or null if the file couldn't be decoded.
     */
    public static synchronized Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
                
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass fills in only outWidth and outHeight. For an unreadable file they are -1, the
        // sample size stays 1, and the second decode returns null.
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
            	// landscape take smaller dimension.
            	inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
            	// portrait take smaller dimension.
            	inSampleSize = Math.round((float)width / (float)reqWidth);
            }
            
            
            float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // A size rounded to 0 is lifted to 1 here, because dividing by 0 gives Infinity.
            // BitmapFactory may round a size that isn't a power of two down to one.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

}
