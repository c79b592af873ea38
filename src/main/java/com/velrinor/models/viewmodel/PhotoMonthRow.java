/*
 * A named month row holding a list of PhotoRow entries; isPhotoRow returns false, so callers can
 * tell it from a PhotoRow.
 */
package com.velrinor.models.viewmodel;

import java.util.ArrayList;

public class PhotoMonthRow implements IPhotoRow {

    private String _name;
    private ArrayList<PhotoRow> _rows;

    public PhotoMonthRow(String name)
    {
        _name = name;
        _rows = new ArrayList<>();
    }

    /**
     * Returns the field itself, so callers add rows to it directly.
     */
    public ArrayList<PhotoRow> getRows()
    {
        return _rows;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public boolean isPhotoRow() {
        return false;
    }
}
