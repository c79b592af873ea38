// Stand-in for the io.fotoapparat camera library (the camera is a device): the preview frame-rate selector.
package io.fotoapparat.selector;

import java.util.Comparator;

import io.fotoapparat.parameter.FpsRange;
import kotlin.jvm.functions.Function1;

public final class PreviewFpsRangeSelectorsKt {
    private PreviewFpsRangeSelectorsKt() {
    }

    /** The range with the highest maximum (then the highest minimum). */
    public static Function1<Iterable<FpsRange>, FpsRange> highestFps() {
        return SelectorsKt.highest(new Comparator<FpsRange>() {
            @Override
            public int compare(FpsRange a, FpsRange b) {
                return a.max != b.max ? Integer.compare(a.max, b.max) : Integer.compare(a.min, b.min);
            }
        });
    }
}
