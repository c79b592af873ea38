/*
 * Shows one series as a list of month header rows and photo rows of up to four thumbnails.
 * loadPhotos reads the series on a background task and makes missing thumbnails there.
 * photosLoaded replaces the series field, starts a fresh image cache and installs an adapter with
 * two row types. showPhoto fills one cell, either from the cache or by an asynchronous load
 * guarded by the cell's tag. Importing a photo goes from the picker, to the date dialog, to
 * importPhoto. Every activity result except the picker's reloads the list.
 */
package com.velrinor.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrinor.R;
import com.velrinor.model.Photo;
import com.velrinor.model.PhotoSeries;
import com.velrinor.models.viewmodel.IPhotoRow;
import com.velrinor.models.viewmodel.LoadPhotoSeriesAsyncTask;
import com.velrinor.models.viewmodel.LoadPhotoTaskOwnerInterface;
import com.velrinor.models.viewmodel.PhotoRow;
import com.velrinor.views.ImageCache;
import com.velrinor.views.ImageThreadLoader;
import com.velrinor.widgets.ShowPhotoPopupWindow;

import java.util.Date;
import java.util.List;

/**
 * Shows the photos of a series grouped by month; a tap on a photo opens its popup.
 */
public class ShowPhotoSeriesActivity extends AppCompatActivity implements LoadPhotoTaskOwnerInterface {
	/** Tag for logging **/
	@SuppressWarnings("unused")
	private static final String TAG = "ShowPhotoSeriesActivity";
	/**
	 * Cells per photo row; it also divides the screen width to give the thumbnail size.
	 */
	private static final int PHOTOS_PER_ROW = 4;

	private PhotoSeries photoSeries;
	private ListView photoList;
	private ImageThreadLoader imageLoader;
	private int thumbnailSize;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_photo_series);

		photoSeries = new PhotoSeries(getIntent().getStringExtra(ActivityConstants.EXTRA_PHOTO_SERIES_NAME));
		setTitle(photoSeries.getName());
		photoList = (ListView) findViewById(R.id.show_photo_series_list);

		// Square cells: a 1080 px screen gives 1080 / 4 = 270 px.
		thumbnailSize = CommonActivityMethods.GetScreenWidth(this) / PHOTOS_PER_ROW;
		imageLoader = new ImageThreadLoader(thumbnailSize, thumbnailSize);

		loadPhotos();
	}

	/** Reads the series again from its folder and shows it. */
	public void loadPhotos() {
		// The task gets only the name and builds a new series from it, so the list reflects the
		// files as they are now.
		new LoadPhotoSeriesAsyncTask(this) {
			@Override
			public Object process(Object arg) {
				PhotoSeries series = new PhotoSeries((String) arg);
				for (Photo p : series.getPhotos()) {
					// Makes missing thumbnails now, off the main thread
					p.getThumbnail();
				}
				return series;
			}
		}.execute(photoSeries.getName());
	}

	@Override
	public void photosLoaded(Object folders) {
		// Replacing the field means the menu actions and popups act on the reloaded series.
		photoSeries = (PhotoSeries) folders;
		// Thumbnails may have been made again since the last load
		imageLoader.setImageCache(new ImageCache(4 * 1024 * 1024));
		photoList.setAdapter(new ArrayAdapter<IPhotoRow>(this, 0,
				photoSeries.getPhotosGroupedByMonthInRows(PHOTOS_PER_ROW)) {
			@Override
			public int getViewTypeCount() {
				// Two view types keep recycled header views apart from recycled photo rows;
				// getItemViewType returns 1 for photo rows and 0 for headers.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return getItem(position).isPhotoRow() ? 1 : 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				IPhotoRow row = getItem(position);
				if (!row.isPhotoRow()) {
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.show_photo_series_month_row, parent, false);
					}
					((TextView) convertView).setText(row.getName());
					return convertView;
				}
				// This cast relies on the view types: a photo row is only ever handed a recycled
				// photo row.
				LinearLayout photoRow = (LinearLayout) convertView;
				if (photoRow == null) {
					photoRow = new LinearLayout(getContext());
					// A new row gets its four fixed-size cells once; recycled rows keep them.
					for (int i = 0; i < PHOTOS_PER_ROW; i++) {
						ImageView image = new ImageView(getContext());
						image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						image.setPadding(2, 2, 2, 2);
						photoRow.addView(image, new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
					}
				}
				// All four cells are rebound each time, so a shorter row clears the cells it
				// doesn't use.
				for (int i = 0; i < PHOTOS_PER_ROW; i++) {
					showPhoto((ImageView) photoRow.getChildAt(i), ((PhotoRow) row).getPhotos(), i);
				}
				return photoRow;
			}
		});
	}

	private void showPhoto(final ImageView image, List<Photo> photos, int i) {
		// Clears the bitmap a recycled cell showed before.
		image.setImageDrawable(null);
		// Cells past the row's last photo get no tag and no click handler.
		if (i >= photos.size()) {
			image.setTag(null);
			image.setOnClickListener(null);
			return;
		}
		final Photo photo = photos.get(i);
		final String path = photo.getThumbnail().getAbsolutePath();
		// The tag records which thumbnail the cell wants now, and the load callback checks it.
		image.setTag(path);
		Bitmap cached = imageLoader.loadImageFromCache(path);
		if (cached != null) {
			image.setImageBitmap(cached);
		} else {
			imageLoader.loadImage(path, new ImageThreadLoader.ImageLoadedListener() {
				@Override
				public void imageLoaded(Bitmap imageBitmap) {
					// The row may show other photos by now
					if (imageBitmap != null && path.equals(image.getTag())) {
						image.setImageBitmap(imageBitmap);
					}
				}
			});
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShowPhotoPopupWindow(v, photoSeries, photo.getPhotoNumber(), ShowPhotoSeriesActivity.this).show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.show_photo_series, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.show_photo_series_menu_take_photo:
			CommonActivityMethods.launchPhotoActivity(this, photoSeries);
			return true;
		case R.id.show_photo_series_menu_play_video:
			CommonActivityMethods.launchPlayVideoActivity(this, photoSeries, false);
			return true;
		case R.id.show_photo_series_menu_share_video:
			CommonActivityMethods.launchShareVideoActivity(this, photoSeries);
			return true;
		case R.id.show_photo_series_menu_import_photo:
			Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			pick.setType("image/*");
			startActivityForResult(pick, ActivityConstants.ACTIVITY_SELECT_PHOTO);
			return true;
		case R.id.show_photo_series_menu_settings:
			Intent settings = new Intent(this, EditPhotoSeriesActivity.class);
			settings.putExtra(ActivityConstants.EXTRA_PHOTO_SERIES_NAME, photoSeries.getName());
			startActivityForResult(settings, ActivityConstants.ACTIVITY_EDIT_PHOTO_SERIES);
			return true;
		case R.id.show_photo_series_menu_delete:
			// Asks for confirmation first; after deleting, this screen closes, since its series is
			// gone.
			new AlertDialog.Builder(this)
					.setMessage("Are you sure you want to delete " + photoSeries.getName() + " and all its photos?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							photoSeries.delete();
							finish();
						}
					})
					.setNegativeButton("No", null)
					.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The picked image's URI goes on to the date dialog; returning here skips the reload until
		// the import finishes.
		if (requestCode == ActivityConstants.ACTIVITY_SELECT_PHOTO && resultCode == RESULT_OK) {
			// Ask for the date the picked photo belongs to
			Intent i = new Intent(this, DownloadPhotoDialogActivity.class);
			i.setData(intent.getData());
			i.putExtra(ActivityConstants.EXTRA_PHOTO_SERIES_NAME, photoSeries.getName());
			startActivityForResult(i, ActivityConstants.ACTIVITY_DOWNLOAD_PHOTO);
			return;
		}
		if (requestCode == ActivityConstants.ACTIVITY_DOWNLOAD_PHOTO && resultCode == RESULT_OK) {
			// The date comes back as milliseconds; a missing extra gives 0.
			photoSeries.importPhoto(this, intent.getData(), new Date(intent.getLongExtra(ActivityConstants.EXTRA_DATE, 0)), this);
		}
		// Also runs for cancelled results and after the settings screen returns.
		loadPhotos();
	}
}
