/*
 * A popup anchored to a view that shows a small preview of a chosen image and a date button. The
 * button asks the host activity to show the dialog registered under DATE_DIALOG_ID, so that
 * activity must handle this id. The constructor stores the activity and URI before calling
 * onCreate, because onCreate reads both.
 */
package com.velrinor.widgets;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.velrinor.R;
import com.velrinor.activities.CommonActivityMethods;

import java.io.File;

public class DownloadPhotoPopup extends BetterPopupWindow {
	// Used to select the date of the photo to add to the series
	protected static final int DATE_DIALOG_ID = 0;
	private Button datePickerButton;
	private int mYear;
    private int mMonth;
    private int mDay;
    
    private Activity ctx;
    private ViewGroup root;
    private ImageView previewImage;
    private Uri mImageUri;
	
	public DownloadPhotoPopup(View anchor, Activity ctx, Uri selectedImage) {
		super(anchor, false);
		
		this.ctx = ctx;
		mImageUri = selectedImage;

		onCreate();
	}

	@Override
	protected void onCreate() {
		LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because setContentView attaches it to the popup.
		root = (ViewGroup) inflater.inflate(R.layout.download_photo_quickaction_layout, null);
		
		
		previewImage = (ImageView) root.findViewById(R.id.download_photo_quickaction_image_preview);
		if (mImageUri != null) {
			// The preview is skipped when the URI is null, leaving the layout's default image.
			previewImage.setImageBitmap(CommonActivityMethods.decodeFile(new File(mImageUri.getPath()), 200));
		}
		
		datePickerButton = (Button) root.findViewById(R.id.download_photo_date_picker_button);
		datePickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on the deprecated managed-dialog API of the hosting activity.
				ctx.showDialog(DATE_DIALOG_ID);
			}
		});

		setContentView(root);
	}
}
