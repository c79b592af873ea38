/*
 * Common row type: isPhotoRow separates photo rows from named month rows.
 */
package com.velrinor.models.viewmodel;

public interface IPhotoRow {
    String getName();
    boolean isPhotoRow();
}
