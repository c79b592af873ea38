// Stand-in for the io.fotoapparat camera library (the camera is a device): a receiver of preview frames.
package io.fotoapparat.preview;

public interface FrameProcessor {
    void process(Frame frame);
}
