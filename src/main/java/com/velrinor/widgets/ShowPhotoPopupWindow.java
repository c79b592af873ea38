/*
 * A popup for one photo of a series, with a preview and buttons to edit, delete or change the
 * photo's date. The preview is decoded and sized once, on the first pre-draw pass. Delete and date
 * change cast the parent activity to ShowPhotoSeriesActivity and call loadPhotos to refresh the
 * list, so the popup only works from that activity. Edit starts EditPhotoActivity for a result,
 * leaving the popup open. Dismissing the popup recycles the preview bitmap.
 */
package com.velrinor.widgets;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velrinor.R;
import com.velrinor.activities.ActivityConstants;
import com.velrinor.activities.CommonActivityMethods;
import com.velrinor.activities.EditPhotoActivity;
import com.velrinor.activities.ShowPhotoSeriesActivity;
import com.velrinor.model.Photo;
import com.velrinor.model.PhotoSeries;

import java.io.File;
import java.util.Date;

/**
 * This provides a popup window for the photo series view. It currently provides buttons which
 * allow the user to edit, delete or change the photo dates. It also shows a preview of
 * the photo.
 * 
 */
public class ShowPhotoPopupWindow extends BetterPopupWindow implements View.OnClickListener {
    private ImageButton previewImageButton;
    private ImageButton editButton;
    private ImageButton deleteButton;
    private ImageButton changeDateButton;
    private Activity parentActivity;
    private ViewGroup root;
    private PhotoSeries photoSeries;
    private int index;
    private Photo mPhoto;

    private int viewWidth;
    private int viewHeight;

    private boolean viewMeasured = false;

    /**
     * {@link PopupWindow} constructor.
     * 
     * @param anchor The view that the window should be anchored to
     * @param p The current {@link PhotoSeries}
     * @param index The position of the image in the {@link PhotoSeries} being anchored
     * @param activity The parent activity
     */
    public ShowPhotoPopupWindow(View anchor, PhotoSeries p, int index, Activity activity) {
        super(anchor, false);

        this.photoSeries = p;
        this.index = index;
        this.parentActivity = activity;
        // The photo is fetched before onCreate because the listeners built there read mPhoto.
        mPhoto = p.getPhoto(index);

        onCreate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate() {
        // inflate layout
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = (ViewGroup) inflater.inflate(R.layout.show_photo_preview_quickaction, null);

        // Get the screen metrics.
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        // The screen width caps the preview decode in the pre-draw listener.
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int screenWidth = displaymetrics.widthPixels;
        @SuppressWarnings("unused")
        int screenHeight = displaymetrics.heightPixels;

        previewImageButton = (ImageButton) root.findViewById(R.id.show_photo_preview_image);
        deleteButton = (ImageButton) root.findViewById(R.id.show_image_preview_quickaction_delete_photo);
        editButton = (ImageButton) root.findViewById(R.id.show_image_preview_quickaction_edit_photo);
        changeDateButton = (ImageButton) root.findViewById(R.id.show_image_preview_quickaction_change_date_photo);

        ViewTreeObserver vto = previewImageButton.getViewTreeObserver();
        final RelativeLayout imageBackground = (RelativeLayout) root.findViewById(R.id.show_image_preview_background);
        // A pre-draw listener runs before every frame, so viewMeasured limits the decode and
        // sizing to the first pass. Returning true lets each draw go ahead.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!viewMeasured) {
                    // The screen width is passed as the second decodeFile argument.
                    Bitmap b = CommonActivityMethods.decodeFile(new File(mPhoto.getAbsolutePath()), screenWidth);

                    if (mPhoto.isPhotoLandscape()) {
                        // The preview box is 256 by 197 dp for landscape photos and the swap for
                        // portrait, converted to pixels by density. For example, at density 2 a
                        // landscape box is 512 by 394 pixels.
                        viewWidth = (int) (256 * displaymetrics.density);
                        viewHeight = (int) (197 * displaymetrics.density);
                    } else {
                        viewWidth = (int) (197 * displaymetrics.density);
                        viewHeight = (int) (256 * displaymetrics.density);
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewHeight);
                    imageBackground.setLayoutParams(params);

                    // If decoding gave no bitmap, a placeholder drawable is shown instead of the
                    // fitted photo.
                    if (mPhoto != null && b != null) {
                        Matrix m = mPhoto.getTransformationMatrixFittedToScreenSpace(b.getWidth(),
                                b.getHeight(), viewWidth, viewHeight);
                        // The photo's own transformation matrix is fitted to the box so the
                        // preview matches that transform.
                        CommonActivityMethods.setImageBitmapAndMatrix(previewImageButton, b, m, viewWidth, viewHeight);
                    } else {
                        previewImageButton.setImageBitmap(BitmapFactory.decodeResource(parentActivity.getResources(), R.drawable.preview_placeholder));
                    }
                    viewMeasured = true;
                }
                return true;
            }
        });

        // Tapping the preview only closes the popup.
        previewImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        changeDateButton.setOnClickListener(new View.OnClickListener() {
            private Date d;

            @Override
            public void onClick(View v) {
                d = mPhoto.getDateInSeries();
                // java.util.Date stores the year minus 1900 and a zero-based month.
                // DatePickerDialog also takes a zero-based month, so only the year needs
                // adjusting.
                DatePickerDialog dateDialog = new DatePickerDialog(parentActivity
                        , mDateSetListener
                        , d.getYear() + 1900
                        , d.getMonth()
                        , d.getDate());
                dateDialog.setTitle(parentActivity.getResources().getString(R.string.show_photo_date_picker_title));
                dateDialog.show();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                builder.setMessage("Are you sure you want to delete this photo?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletes by position in the series, then reloads the parent's
                                // list before closing.
                                photoSeries.deletePhoto(index);
                                ((ShowPhotoSeriesActivity) parentActivity).loadPhotos();
                                dismiss();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining also closes the popup, not just the dialog.
                                dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(parentActivity, EditPhotoActivity.class);
                i.putExtra("PHOTO_SERIES_FILENAME", photoSeries.getName());
                // The extra under PHOTO_FILENAME holds the photo's index, not a name.
                i.putExtra("PHOTO_FILENAME", index);
                // The parent receives the result under ActivityConstants.ACTIVITY_EDIT_PHOTO.
                parentActivity.startActivityForResult(i, ActivityConstants.ACTIVITY_EDIT_PHOTO);
            }
        });

        // Set the inflated layout as the content view.
        setContentView(root);

        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Frees the preview bitmap once the popup closes.
                CommonActivityMethods.recycleImageButton(previewImageButton);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Expects v to be a Button; it toasts the button's text, then closes.
        Button b = (Button) v;
        Toast.makeText(anchor.getContext(), b.getText(), Toast.LENGTH_SHORT).show();
        dismiss();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Edits the Date returned by getDateInSeries in place, converting back to Date's
            // offsets. For example, a picked year of Y is stored as Y - 1900, and a month of 2
            // stays 2 (March). updateDateInSeries is then called and the parent list reloaded.
            mPhoto.getDateInSeries().setYear(year - 1900);
            mPhoto.getDateInSeries().setMonth(monthOfYear);
            mPhoto.getDateInSeries().setDate(dayOfMonth);

            mPhoto.updateDateInSeries();
            ((ShowPhotoSeriesActivity) parentActivity).loadPhotos();
        }
    };
}
