// Stand-in for the io.fotoapparat camera library (the camera is a device): the resolution selector.
package io.fotoapparat.selector;

import java.util.Comparator;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

public final class ResolutionSelectorsKt {
    private ResolutionSelectorsKt() {
    }

    /** The resolution with the most pixels. */
    public static Function1<Iterable<Resolution>, Resolution> highestResolution() {
        return SelectorsKt.highest(new Comparator<Resolution>() {
            @Override
            public int compare(Resolution a, Resolution b) {
                return Long.compare((long) a.width * a.height, (long) b.width * b.height);
            }
        });
    }
}
