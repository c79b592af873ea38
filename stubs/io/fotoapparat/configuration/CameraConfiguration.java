// Stand-in for the io.fotoapparat camera library (the camera is a device): the settings a lens is opened with. Only the flash and photo
// resolution selectors act on this camera; focus, frame rate, sensitivity and frame processing
// have no sensor to act on and are accepted and dropped.
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.FpsRange;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import kotlin.jvm.functions.Function1;

public final class CameraConfiguration {
    private final Function1<Iterable<Flash>, Flash> flash;
    private final Function1<Iterable<Resolution>, Resolution> photoResolution;

    private CameraConfiguration(Builder builder) {
        this.flash = builder.flash;
        this.photoResolution = builder.photoResolution;
    }

    /** A builder whose defaults are flash off and the highest photo resolution. */
    public static Builder builder() {
        return new Builder();
    }

    public Function1<Iterable<Flash>, Flash> getFlash() {
        return flash;
    }

    public Function1<Iterable<Resolution>, Resolution> getPhotoResolution() {
        return photoResolution;
    }

    public static final class Builder {
        private Function1<Iterable<Flash>, Flash> flash = FlashSelectorsKt.off();
        private Function1<Iterable<Resolution>, Resolution> photoResolution = ResolutionSelectorsKt.highestResolution();

        private Builder() {
        }

        public Builder photoResolution(Function1<Iterable<Resolution>, Resolution> selector) {
            this.photoResolution = selector;
            return this;
        }

        public Builder flash(Function1<Iterable<Flash>, Flash> selector) {
            this.flash = selector;
            return this;
        }

        public Builder focusMode(Function1<Iterable<FocusMode>, FocusMode> selector) {
            return this;
        }

        public Builder previewFpsRange(Function1<Iterable<FpsRange>, FpsRange> selector) {
            return this;
        }

        public Builder sensorSensitivity(Function1<Iterable<Integer>, Integer> selector) {
            return this;
        }

        public Builder frameProcessor(FrameProcessor frameProcessor) {
            return this;
        }

        public CameraConfiguration build() {
            return new CameraConfiguration(this);
        }
    }
}
