/*
 * Callback that LoadPhotoSeriesAsyncTask calls with its process result.
 */
package com.velrinor.models.viewmodel;

public interface LoadPhotoTaskOwnerInterface {
    void photosLoaded(Object folders);
}
