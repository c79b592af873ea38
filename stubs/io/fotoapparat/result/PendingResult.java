// Stand-in for the io.fotoapparat camera library (the camera is a device): the result of a camera operation. The operation has already run when this is made;
// whenDone hands the result (null if it failed) to the listener by posting to the main looper.
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

/**
 * No await or transform here, unlike the library.
 */
public class PendingResult<T> {
    private final T result;

    public PendingResult(T result) {
        this.result = result;
    }

    public void whenDone(final WhenDoneListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.whenDone(result);
            }
        });
    }
}
