/*
 * Shows a bitmap as a translucent overlay on top of a camera preview. The bitmap can come from a
 * resource, a Bitmap, a file path, a URI or a File. initialiseObject can rescale it to a requested
 * size and sets the paint alpha. initOverlayMatric then builds overlayMat, which mirrors the
 * bitmap for a front-facing camera, rotates it by a quarter-turn angle, and scales and centres it
 * to fit the preview size. onDraw paints the bitmap through that matrix. The setters recycle the
 * bitmap they replace, so the view keeps only the most recent bitmap.
 */
package com.velrinor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.velrinor.activities.CommonActivityMethods;
import com.velrinor.camera.util.Size;
import com.velrinor.util.VelrinorLog;

import io.fotoapparat.parameter.Resolution;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The OverlayView Custom View shows the photo overlay.
 * 
 */
public class OverlayView extends View implements View.OnClickListener {
    private static final String TAG = "DrawView";
    
    int resourceId;
    /**
     * initialiseObject sets these to the source bitmap's own size before any scaling, not to the
     * requested width and height.
     */
    int photoWidth, photoHeight;
    /**
     * onTouch appends to this list in arrival order, and nothing here removes points from it.
     */
    List<Point> points = new ArrayList<Point>();
    /**
     * All draws share this paint, and initialiseObject sets its alpha, so the overlay's opacity
     * comes from the alpha argument.
     */
    Paint paint = new Paint();

    Bitmap overlay;
    /**
     * Maps overlay bitmap pixels to view pixels in onDraw; initOverlayMatric rebuilds it from
     * scratch.
     */
    private Matrix overlayMat;
    /**
     * Kept across calls, so passing -1 as the angle to initOverlayMatric reuses the last angle.
     */
    private int rotationAngle = 0;
    private int staticOverlayResource;
    String filename;

    public OverlayView(Context context, int resource, int width, int height, float alpha) {
        super(context);

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap temp_overlay = BitmapFactory.decodeResource(getResources(), resource, options);
        
        initialiseObject(temp_overlay, width, height, alpha);
    }
    
    public OverlayView(Context c, Bitmap b, int photoWidth, int photoHeight, float alpha) {
    	super(c);

    	this.filename = filename;
        
    	initialiseObject(b, photoWidth, photoHeight, alpha);
    	overlayMat = new Matrix();
    }
    
    /**
     * Uses the caller's matrix as given instead of computing one, so the caller decides where the
     * overlay is placed.
     */
    public OverlayView(Context c, Bitmap ghostPhoto, int photoWidth, int photoHeight, float alpha, Matrix overlayMat) {
        super(c);
        
        initialiseObject(ghostPhoto, photoWidth, photoHeight, alpha);
        this.overlayMat = overlayMat;
    } 
    
    
    public OverlayView(Context c, AttributeSet attrs) {
		super(c, attrs, 0);
		init();
	}
    
    public OverlayView(Context c, String filename, int photoWidth, int photoHeight, float alpha) {
    	super(c);

    	this.filename = filename;
        Bitmap temp_overlay = CommonActivityMethods.decodeFile(new File(filename)); 
        
        initialiseObject(temp_overlay, photoWidth, photoHeight, alpha);
        overlayMat = new Matrix();
    }
    
    private void init() {
    	overlayMat = new Matrix();
    }

    /**
     * The old bitmap is recycled only after the field points at the new one, so onDraw never
     * reaches a recycled bitmap. Anyone else still holding the old one must not draw it. Passing
     * -1 keeps the previous rotation angle.
     */
    public void setBitmap(Bitmap o, boolean isFrontFacing, Size previewSize) {
    	Bitmap tempOverlay = overlay;
    	overlay = o;
    	if (tempOverlay != null) {
    		tempOverlay.recycle();
    		tempOverlay = null;
    	}
    	
    	initOverlayMatric(isFrontFacing, -1, previewSize);
    }

    public void setBitmap(Bitmap o, boolean isFrontFacing, Resolution previewSize) {
    	setBitmap(o, isFrontFacing, new Size(previewSize.width, previewSize.height));
    }
    
    public void setBitmap(Bitmap o, boolean isFrontFacing, int overlayAngleDegrees, Size previewSize) {
    	Bitmap tempOverlay = overlay;
    	overlay = o;
    	
    	if (tempOverlay != null) {
    		tempOverlay.recycle();
    		tempOverlay = null;
    	}
    	
    	initOverlayMatric(isFrontFacing, overlayAngleDegrees, previewSize);
    }
    
	public void initOverlayMatric(boolean isFrontFacing,
		int overlayAngleDegrees, Size previewSize) {
		// -1 means "keep the current angle".
		if (overlayAngleDegrees != -1) {
			rotationAngle = overlayAngleDegrees;
		}

		if (overlay != null) {
			
			if (overlay.getWidth() < overlay.getHeight()) {
				
			}
			
			float[] nomirror = new float[] {1, 0, 0,
											0, 1, 0,
											0, 0, 1};
			
			// mirrorY negates x, which flips the image horizontally. The postTranslate by the
			// width then moves the flipped image from x in [-w, 0] back to [0, w].
			float[] mirrorY = new float[] {-1, 0, 0,
										    0, 1, 0,
										    0, 0, 1};
			
			if (overlay != null) {
				overlayMat = new Matrix();
				if(isFrontFacing) {
					overlayMat.setValues(mirrorY);
					overlayMat.postTranslate(overlay.getWidth(), 0);
				} else {
					overlayMat.setValues(nomirror);
				}
				
				if (rotationAngle != 0) {
					// Rotation is about the origin, so each quarter turn is followed by a shift
					// back into positive coordinates. At 90 degrees x lands in [-h, 0], so it
					// shifts by h. At 180 degrees both axes are negative, so it shifts by (w, h).
					// At 270 degrees y lands in [-w, 0], so it shifts by w. Other angles get no
					// shift.
					overlayMat.postRotate(rotationAngle);
					
					if (rotationAngle == 90) {
						overlayMat.postTranslate(overlay.getHeight(), 0);
					} else if (rotationAngle == 180) {
						overlayMat.postTranslate(overlay.getWidth(), overlay.getHeight());
					} else if (rotationAngle == 270) {
						overlayMat.postTranslate(0, overlay.getWidth());
					}
				}
				
				int overlayWidth, overlayHeight;
				// For quarter turns the displayed width and height swap, so the fit below uses the
				// rotated size.
				if (rotationAngle == 90 || rotationAngle == 270) {
					overlayWidth = overlay.getHeight();
					overlayHeight = overlay.getWidth();
				} else {
					overlayWidth = overlay.getWidth();
					overlayHeight = overlay.getHeight();
				}
				
				float overlayAspectRatio = (float) overlayWidth / overlayHeight;
				float previewAspectRatio = (float) previewSize.getWidth() / previewSize.getHeight();
				
				float overlayScale;
				int xOffset = 0, yOffset = 0;
				// Fits inside the preview and centres along the spare axis. For example, a
				// 1000x750 overlay at 90 degrees becomes 750x1000, with ratio 0.75. Against a
				// 1280x720 preview (ratio 1.78) it scales by 720/1000 = 0.72 to a width of 540, so
				// xOffset = (1280 - 540) / 2 = 370.
				if (overlayAspectRatio < previewAspectRatio) {
					overlayScale = (float) previewSize.getHeight() / overlayHeight;
					int overlayScaledWidth = (int) (previewSize.getHeight() * overlayAspectRatio);
					
					xOffset = (int) ((previewSize.getWidth() - overlayScaledWidth) / 2f);
				} else {
					overlayScale = (float) previewSize.getWidth() / overlayWidth;
					int overlayScaledHeight = (int) (previewSize.getWidth() / overlayAspectRatio);
					
					yOffset = (int) ((previewSize.getHeight() - overlayScaledHeight) / 2f);
				}
				
				// Scaling comes after rotation and the offset after scaling, so the offsets are in
				// preview pixels.
				overlayMat.postScale(overlayScale, overlayScale);
				overlayMat.postTranslate(xOffset, yOffset);
			}
		}
		
		// Runs even when overlay is null, so the view is redrawn either way.
		invalidate();
	}
		
    /**
     * With a null bitmap nothing changes, including the paint alpha. When both sizes are zero the
     * bitmap is kept as is. When exactly one is zero it throws IllegalArgumentException.
     */
    private void initialiseObject(Bitmap temp_overlay, int photoWidth, int photoHeight, float alpha) {
    	if (temp_overlay != null) {
    		this.photoWidth = temp_overlay.getWidth();
    		this.photoHeight = temp_overlay.getHeight();
    		
	        if (photoWidth == 0 && photoHeight == 0) {
	            overlay = temp_overlay;
	        } else {        	
	        	if (photoWidth == 0 && photoHeight != 0) {
	            	throw new IllegalArgumentException("Image width is zero but height isn't");
	            } else if (photoWidth != 0 && photoHeight == 0) {
	            	throw new IllegalArgumentException("Image height is zero but width isn't");
	            }
	        	
	            overlay = Bitmap.createScaledBitmap(temp_overlay, photoWidth, photoHeight, true); // Doesn't correct for aspect ratio!
	            if (overlay != temp_overlay) {
	            	// the same bitmap comes back when it already has the size
	            	temp_overlay.recycle();
	            }
	        }
	        
	        setFocusable(true);
	        setFocusableInTouchMode(true);
	        
	        paint.setColor(Color.WHITE);
	        paint.setAntiAlias(true);
	        // Maps 0..1 to 0..255; for example 0.5 gives 127 because the cast truncates.
	        paint.setAlpha((int) (alpha*255));
    	}
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        
    	if (overlay != null) {
    		canvas.drawBitmap(overlay, overlayMat, paint);
    	}
    }
    
    public Bitmap getBitmap() {
    	return overlay;
    }
    
    /**
     * Records the touch position, requests a redraw and consumes the event.
     */
    public boolean onTouch(View v, MotionEvent event) {
        Point point = new Point();
        point.x = (int) event.getX();
        point.y = (int) event.getY();
        points.add(point);
        invalidate();
        Log.d(TAG, "point: " + point);
        return true;
    }

	@Override
	public void onClick(View v) {
	}
	
	
	/**
	 * Nulling the field makes onDraw skip drawing.
	 */
	public void recycleBitmap() {
		if (overlay != null) {
			overlay.recycle();
			overlay = null;
		}
	}

	public void setLayoutParams(LinearLayout.LayoutParams p) {
		super.setLayoutParams(p);
	}

	public void setBitmapResource(int overlayId, Size previewSize) {
		// Remembers the id and treats the overlay as not mirrored, keeping the current angle.
		staticOverlayResource = overlayId;
		setBitmap(BitmapFactory.decodeResource(getContext().getResources(), overlayId), false, previewSize);
	}

	/**
	 * Set overlay as the image at the URI provided.
	 * 
	 * @param uri
	 * @param photoWidth
	 * @param photoHeight
	 * @param previewSize
	 * @param alpha
	 * @param isFrontFacing
	 */
	public void setBitmapUri(Uri uri, int photoWidth, int photoHeight, Size previewSize,
			float alpha, boolean isFrontFacing) {
		if (overlay != null) {
			overlay.recycle();
			overlay = null;
		}
		
		try {
			// On IOException overlay stays null, so the initOverlayMatric call below only
			// invalidates.
			overlay = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
			initialiseObject(overlay, photoWidth, photoHeight, alpha);
		} catch (IOException e) {
			VelrinorLog.e(TAG, e);
		}
		
		initOverlayMatric(isFrontFacing, -1, previewSize);
	}

	/**
	 * Set the overlay as the image from the file provided.
	 * 
	 * @param photoOverlayFile
	 * @param photoWidth
	 * @param photoHeight
	 * @param previewSize
	 * @param alpha
	 * @param isFrontFacing
	 */
	public void setBitmapFile(File photoOverlayFile, int photoWidth, int photoHeight,
			Size previewSize, float alpha, boolean isFrontFacing) {
		if (overlay != null) {
			overlay.recycle();
		}
		
		// The preview width is passed as the second decodeFile argument.
		overlay = CommonActivityMethods.decodeFile(photoOverlayFile, previewSize.getWidth());
		initialiseObject(overlay, photoWidth, photoHeight, alpha);
		initOverlayMatric(isFrontFacing, -1, previewSize);
	}
}
