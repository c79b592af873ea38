package com.velrinor.videoencoding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.velrinor.activities.CommonActivityMethods;
import com.velrinor.model.Photo;
import com.velrinor.util.VelrinorLog;

import java.io.File;

/**
 * Aligns one photo's face with another's using the two eye landmarks from the Play Services face
 * detector. Every failure path gives an identity matrix or an unaligned bitmap rather than an
 * error.
 */
public class FaceDetection {
	private static final String TAG = "FaceDetection";
	private final Context context;
	private final FaceDetector faceDetector;
	
	public FaceDetection(Context context) {
		this.context = context;
		// Tracking is off because each call is a separate still image. All landmarks are requested
		// because alignment reads the LEFT_EYE and RIGHT_EYE landmarks.
		this.faceDetector = new FaceDetector.Builder(this.context).setTrackingEnabled(false).setLandmarkType(FaceDetector.ALL_LANDMARKS).build();
	}

	/**
	 * Takes a previously captured bitmap and transforms it so that the face aligns
	 * with the face in the corresponding rawCaptureBitmapFilename
	 * 
	 * @param rawCaptureBitmapFilename this image represents the unmodified originally captured photo (i.e. unmodified by any previous alignment)
	 * @param originalRotatedCroppedCapturedBitmapFilename this image represents the previously captured photo that has been rotated and cropped
	 *        but not aligned with subsequent photos
	 * @param outputWidth the desired resulting bitmap with
	 * @return a bitmap of width outputWidth with the face aligned with the face in
	 *         rawCaptureBitmapFilename
	 */
	public Bitmap transformToBitmapToAlignFace(String rawCaptureBitmapFilename, String originalRotatedCroppedCapturedBitmapFilename, int outputWidth) {
		Bitmap finalBitmap;
		// If the raw capture is missing or cannot be decoded, the cropped image is returned at
		// outputWidth without any alignment.
		if (!(new File(rawCaptureBitmapFilename).exists())) {
			finalBitmap = CommonActivityMethods.decodeFile(new File(originalRotatedCroppedCapturedBitmapFilename), outputWidth);
		} else {
			Bitmap rawCapturedBitmap = CommonActivityMethods.decodeFile(new File(rawCaptureBitmapFilename), outputWidth, Bitmap.Config.RGB_565);
			if (rawCapturedBitmap == null) {
				finalBitmap =  CommonActivityMethods.decodeFile(new File(originalRotatedCroppedCapturedBitmapFilename), outputWidth);
			} else {
				Bitmap originalIntermediateCapturedBitmap = CommonActivityMethods.decodeFile(new File(originalRotatedCroppedCapturedBitmapFilename), outputWidth, Bitmap.Config.RGB_565);
				if (originalIntermediateCapturedBitmap == null) {
					return null; // nothing to align: null, as the other branches give when it cannot be decoded
				}
	
				// Determine how to transform the new bitmap into the other
				Matrix transformToNewBitmapMat = getFaceAlignmentMatrix(rawCapturedBitmap, originalIntermediateCapturedBitmap,
						                                                originalIntermediateCapturedBitmap.getWidth(), originalIntermediateCapturedBitmap.getHeight());
				
				// The output height keeps the source aspect ratio. For example, a 480x640 source
				// with outputWidth 240 gives 240x320.
				Matrix radjustedTransformToNewBitmapMat = Photo.getTransformationMatrixFittedToScreenSpace(originalIntermediateCapturedBitmap.getWidth(),
						originalIntermediateCapturedBitmap.getHeight(),
						originalIntermediateCapturedBitmap.getWidth(),
						originalIntermediateCapturedBitmap.getHeight(),
						outputWidth,
						(int)(((float)outputWidth)*originalIntermediateCapturedBitmap.getHeight()/originalIntermediateCapturedBitmap.getWidth()),
						transformToNewBitmapMat);
				// Bilinear filtering is on because the matrix usually rotates and scales. The
				// source is recycled straight after, so it must not be used again.
				finalBitmap = Bitmap.createBitmap(originalIntermediateCapturedBitmap, 0, 0, originalIntermediateCapturedBitmap.getWidth(), originalIntermediateCapturedBitmap.getHeight(), radjustedTransformToNewBitmapMat, true);
				originalIntermediateCapturedBitmap.recycle();
			}
		}
		return finalBitmap;
	}

	/**
	 * Returns a matrix that maps newBitmap's eyes onto originalBitmap's eyes, in a space trueWidth
	 * pixels wide. It returns identity if the detector is down, either bitmap is null, either
	 * image has other than one face, or any eye landmark is missing.
	 */
	public Matrix getFaceAlignmentMatrix(Bitmap originalBitmap, Bitmap newBitmap, int trueWidth, int trueHeight) {
		Matrix transMat;
		if (!faceDetector.isOperational()) {
			VelrinorLog.e(TAG, "Face detection not operational!");
			transMat = new Matrix();
		} else if (originalBitmap == null || newBitmap == null) {
			transMat = new Matrix();
		} else {
			float oldImageWidth = originalBitmap.getWidth();
			Frame origFrame = new Frame.Builder().setBitmap(originalBitmap).build();
			SparseArray<Face> origFaces = faceDetector.detect(origFrame);

	        float newWidth = newBitmap.getWidth();
			Frame newFrame = new Frame.Builder().setBitmap(newBitmap).build();
	        SparseArray<Face> newFaces = faceDetector.detect(newFrame);
	        
	        // Zero faces or several faces both give identity, because we can't know which face to
	        // match.
	        if (origFaces.size() != 1 || newFaces.size() != 1) {
	        	// If we don't get exactly one face with both then just take the products from the new pipeline without aligning
	        	transMat = new Matrix();
	        } else {
		        Face origFace = origFaces.valueAt(0);
		        Face newFace = newFaces.valueAt(0);
		        
		        // The vector between the right and left eyes gives the rotation, scale and
		        // translation needed to line the new face up with the original one.
		        transMat = new Matrix();
		        
		        float trueAspect = (float)trueWidth/trueHeight;
		        float oldAspect = oldImageWidth/originalBitmap.getHeight();
		        float newAspect = newWidth/newBitmap.getHeight();

		        // Converts detector coordinates in the original bitmap to true-image coordinates.
		        // For example, an original 1000 wide with trueWidth 500 gives 0.5.
		        float oldToTrueImageRatio = (float)trueWidth/oldImageWidth;
		        // When the original and the true image differ in orientation, scale by the original's height instead
		        if ((oldAspect < 1 && trueAspect > 1) || (oldAspect > 1 && trueAspect < 1)) {
		        	oldToTrueImageRatio = (float)trueWidth/originalBitmap.getHeight();
		        }
		        float newToTrueImageRatio = (float)trueWidth/newWidth;
		        
		        PointF originalLeftEye = null;
		        PointF originalRightEye = null;
		        // If a landmark type appears more than once, the last one seen wins.
		        for (Landmark landMark : origFace.getLandmarks()) {
		        	if (landMark.getType() == Landmark.LEFT_EYE) {
		        		originalLeftEye = landMark.getPosition();
		        	}
		        	if (landMark.getType() == Landmark.RIGHT_EYE) {
		        		originalRightEye = landMark.getPosition();
		        	}
		        }

		        PointF newLeftEye = null;
		        PointF newRightEye = null;
		        for (Landmark landMark : newFace.getLandmarks()) {
		        	if (landMark.getType() == Landmark.LEFT_EYE) {
		        		newLeftEye = landMark.getPosition();
		        	}
		        	if (landMark.getType() == Landmark.RIGHT_EYE) {
		        		newRightEye = landMark.getPosition();
		        	}
		        }

		        if (originalLeftEye == null || originalRightEye == null || newLeftEye == null || newRightEye == null) {
		        	transMat = new Matrix();
		        } else {
				        
			    	Vector2D origEyeVec = new Vector2D(originalRightEye, originalLeftEye);
					Vector2D newEyeVec = new Vector2D(newRightEye, newLeftEye);
			    	// This marix transforms the point data in the new bitmap to coordinates that align with the old bitmap.
					float angle = Vector2D.angle(newEyeVec, origEyeVec); // angle by which to rotate the new image so that the eyes match up
					Vector2D origEyeVecInTrueImageSpace = Vector2D.mult(origEyeVec, oldToTrueImageRatio);
					Vector2D newEveVecinTrueImageSpace = Vector2D.mult(newEyeVec, newToTrueImageRatio);
			    	// Ratio of the eye distances, so the new face ends up the same size. For
			    	// example, 80 px over 100 px gives 0.8.
			    	float scale = (origEyeVecInTrueImageSpace.magnitude()/newEveVecinTrueImageSpace.magnitude()); // scaling ratio for the new image so that the eyes match up
		
			    	Vector2D origRightEyeInTrueImage = Vector2D.mult(new Vector2D(originalRightEye), oldToTrueImageRatio);
			    	Vector2D newRightEyeInTrueImage = Vector2D.mult(new Vector2D(newRightEye), newToTrueImageRatio);
			    	Vector2D trans = Vector2D.Sub(origRightEyeInTrueImage, newRightEyeInTrueImage); // translation that apply to the new image so that the eyes match up
		
					// The order matters. First rotate about the new right eye, then move that eye
					// to the origin and scale about it. Last, move it to trans + newRightEye,
					// which equals the original right eye, so the right eyes coincide.
					transMat.preRotate((float)Math.toDegrees(angle),newRightEyeInTrueImage.x, newRightEyeInTrueImage.y);
					transMat.postTranslate(-newRightEyeInTrueImage.x, -newRightEyeInTrueImage.y);
			        transMat.postScale(scale,scale);
			        transMat.postTranslate(trans.x+newRightEyeInTrueImage.x,trans.y+newRightEyeInTrueImage.y);
		        }
	        }
		}
		return transMat;
	}

	/**
	 * @return whether the face detector is currently operational.
	 */
	public boolean isActive() {
		return faceDetector.isOperational();
    }

	/**
	 * @return whether there is exactly one valid face detected in the bitmap
	 */
	public boolean detectFaceIn(Bitmap bitmap) {
        // False when the detector is down, the bitmap is null, or the count of faces is not
        // exactly one.
        boolean foundFace = false;
		if (!faceDetector.isOperational()) {
			VelrinorLog.e(TAG, "Face detection not operational!");
		} else if (bitmap != null){
	        float origImageWidth = bitmap.getWidth();
			Frame origFrame = new Frame.Builder().setBitmap(bitmap).build();
			SparseArray<Face> origFaces = faceDetector.detect(origFrame);

	        if (origFaces.size() == 1) {
	        	foundFace = true;
	        }
		}
		return foundFace;
	}

}
