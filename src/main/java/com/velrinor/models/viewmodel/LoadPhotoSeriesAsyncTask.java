package com.velrinor.models.viewmodel;

import android.os.AsyncTask;

/**
 * Runs process() on a worker thread, then hands its result to the owner on the UI thread.
 */
public abstract class LoadPhotoSeriesAsyncTask extends AsyncTask<Object, Integer, Long>
{
    protected Object target;
    private Object processingResult;
    private LoadPhotoTaskOwnerInterface taskOwner;

    public LoadPhotoSeriesAsyncTask(LoadPhotoTaskOwnerInterface owner)
    {
        taskOwner = owner;
    }

    public LoadPhotoSeriesAsyncTask(LoadPhotoTaskOwnerInterface owner, Object target)
    {
        taskOwner = owner;
        this.target = target;
    }

    /** The system calls this to perform work in a worker thread and
      * delivers it the parameters given to AsyncTask.execute() */
    @Override
    protected Long doInBackground(Object... args)
    {
        // Only the first execute() argument is used; calling execute() with no arguments throws.
        processingResult = process(args[0]);
        return 1L;
    }

    /** The the system calls this when processing has finish and the result
     should be displayed in the UI
     */
    @Override
    protected void onPostExecute(Long result) {
        // The Long result is ignored; the value travels in processingResult instead.
        taskOwner.photosLoaded(processingResult);
    }

    public abstract Object process(Object arg);
}
