package com.velrinor.views;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A memory cache of decoded bitmaps, keyed by the path they were read from.
 */
public class ImageCache {
	private final LruCache<String, Bitmap> mMemoryCache;

	/**
	 * @param maxBytes The most bytes of bitmaps the cache keeps
	 */
	public ImageCache(int maxBytes) {
		mMemoryCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes count in bytes, so maxBytes caps memory. The least recently used bitmaps
				// are evicted first.
				return bitmap.getByteCount();
			}
		};
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		// LruCache throws NullPointerException on a null key or bitmap.
		mMemoryCache.put(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
}
