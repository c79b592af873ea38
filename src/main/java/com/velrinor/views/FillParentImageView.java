/*
 * ImageView that loads its own picture during measurement. setImageURI records a file and requests
 * layout. The next onMeasure sizes a 4:3 target from the parent's measure spec, fitting whichever
 * dimension is FILL_PARENT, then crops and scales the file to that size and shows it.
 */
package com.velrinor.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velrinor.activities.CommonActivityMethods;

import java.io.File;

public class FillParentImageView extends ImageView {
	
	private boolean bitmapLoaded = false;
	/**
	 * Target width divided by target height, 4:3.
	 */
	private float desiredAspectRatio = 1.3333333f;
	private File file = null;
	private Uri uri;

	public FillParentImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FillParentImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FillParentImageView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		ViewGroup.LayoutParams lp = getLayoutParams();
		
		// The flag makes the decode happen once per URI; setImageURI clears it to force a new
		// load.
		if (!this.bitmapLoaded) {
			int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			
			if (file != null) {
				int desiredWidth;
				int desiredHeight;
				// figure out the width and height wanted for the picture. 
				if (lp.width == ViewGroup.LayoutParams.FILL_PARENT) {
					// desired width is whole screen
					desiredWidth = parentWidth;
					// A 1080-pixel-wide parent gives a 1080 x 810 target.
					desiredHeight = (int) (parentWidth / this.desiredAspectRatio);
				} else if (lp.height == ViewGroup.LayoutParams.FILL_PARENT) {
					// desired height is whole screen
					desiredHeight = parentHeight;
					// The float ratio sits just under 4/3 and the cast truncates, so a
					// 600-pixel-tall parent gives a width of 799, not 800.
					desiredWidth = (int) (parentHeight * this.desiredAspectRatio);
				} else {
					// Thrown only when a file is set and neither layout dimension is FILL_PARENT,
					// for example when both are wrap_content.
					throw new IllegalArgumentException("Either width or height must be FILL_PARENT");
				}
				
				setImageBitmap(CommonActivityMethods.cropAndScaleBitmap(file, desiredWidth, desiredHeight));
				bitmapLoaded = true;
			}
		}
	}
	
	@Override
	public void setImageURI(Uri uri) {
		this.uri = uri;
		// A null URI is stored but keeps the current file and picture.
		if (uri != null) {
			file = new File(uri.getPath());
			bitmapLoaded = false;
			requestLayout();
		}
	}
	
}
