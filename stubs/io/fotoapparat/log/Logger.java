// Stand-in for the io.fotoapparat camera library (the camera is a device): where the camera's log lines go.
package io.fotoapparat.log;

public interface Logger {
    void log(String message);
}
