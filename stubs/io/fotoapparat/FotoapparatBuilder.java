// Stand-in for the io.fotoapparat camera library (the camera is a device): the builder Fotoapparat.with(context) returns. The view, scale type
// and frame processor have no preview to act on and are accepted and dropped.
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.view.CameraView;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * into, previewScaleType and frameProcessor ignore their arguments here, whereas Fotoapparat uses
 * them to render the preview and deliver its frames.
 */
public final class FotoapparatBuilder {
    final Context context;
    Function1<Iterable<LensPosition>, LensPosition> lensPosition =
            SelectorsKt.firstAvailable(LensPositionSelectorsKt.back(), LensPositionSelectorsKt.front());
    Logger logger;
    Function1<CameraException, Unit> cameraErrorCallback;

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraView view) {
        return this;
    }

    public FotoapparatBuilder previewScaleType(ScaleType scaleType) {
        return this;
    }

    public FotoapparatBuilder lensPosition(Function1<Iterable<LensPosition>, LensPosition> selector) {
        this.lensPosition = selector;
        return this;
    }

    public FotoapparatBuilder frameProcessor(Function1<Frame, Unit> frameProcessor) {
        return this;
    }

    public FotoapparatBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(Function1<CameraException, Unit> callback) {
        this.cameraErrorCallback = callback;
        return this;
    }

    public Fotoapparat build() {
        return new Fotoapparat(this);
    }
}
