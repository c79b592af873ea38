package com.velrinor.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/** Bitmap.createBitmap with the size of the result given, rather than taken from the source. */
public class BitmapMethodFork {
	/** A width x height bitmap with the source drawn through the matrix. */
	public static Bitmap createBitmap(Bitmap source, int width, int height, Matrix m, boolean filter) {
		// The result is always ARGB_8888, whatever the source's config. Source pixels the matrix
		// moves outside width x height are cut off, and uncovered pixels stay transparent.
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setFilterBitmap(filter);
		// One flag switches both bitmap filtering and edge antialiasing.
		paint.setAntiAlias(filter);
		new Canvas(result).drawBitmap(source, m, paint);
		return result;
	}
}
