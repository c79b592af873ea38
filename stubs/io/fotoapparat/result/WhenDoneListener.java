// Stand-in for the io.fotoapparat camera library (the camera is a device): the callback of a pending result; it runs on the main thread.
package io.fotoapparat.result;

public interface WhenDoneListener<T> {
    /** Called with the result, or with null if the operation failed. */
    void whenDone(T result);
}
