package com.velrinor.views;

import com.velrinor.model.PhotoSeries;

/**
 * A simple {@link ImageWorker.ImageWorkerAdapter} that takes a {@link PhotoSeries} and returns the images therein.
 * 
 */
public class PhotoImageWorkerAdapter extends ImageWorker.ImageWorkerAdapter {
    private PhotoSeries mPhotoSeries;

    /**
     * Initialise the adapter with a {@link PhotoSeries}.
     * 
     * @param photoSeries the {@link PhotoSeries} containing the photos the adapter should return
     */
    public PhotoImageWorkerAdapter(PhotoSeries photoSeries) {
        mPhotoSeries = photoSeries;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int num) {
        // Items handed to the worker are absolute path strings, not Photo objects.
        return mPhotoSeries.getPhoto(num).getAbsolutePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        // The count comes from the series' photo list; num passed to getItem must be below it.
        return mPhotoSeries.getPhotos().size();
    }
}
