/*
 * A row of Photo objects with a stored size limit; getName returns null and isPhotoRow returns
 * true, the reverse of PhotoMonthRow.
 */
package com.velrinor.models.viewmodel;

import com.velrinor.model.Photo;

import java.util.ArrayList;

public class PhotoRow implements IPhotoRow {

    /**
     * Package-visible and returned as is by getPhotos, so other code fills it.
     */
    ArrayList<Photo> _photos;

    /**
     * Only stored and returned here; this class never compares _photos against it.
     */
    private int mMaxPhotosPerRow;

    public PhotoRow(int maxPhotosPerRow)
    {
        _photos = new ArrayList<>();
        mMaxPhotosPerRow = maxPhotosPerRow;
    }
    public ArrayList<Photo> getPhotos()
    {
        return _photos;
    }

    @Override
    public boolean isPhotoRow() {
        return true;
    }

    @Override
    public String getName() {
        return null;
    }

    public int getMaxPhotosPerRow()
    {
        return mMaxPhotosPerRow;
    }
}
