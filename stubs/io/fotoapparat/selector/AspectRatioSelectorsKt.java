// Stand-in for the io.fotoapparat camera library (the camera is a device): the aspect-ratio selector.
package io.fotoapparat.selector;

import java.util.ArrayList;
import java.util.List;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

public final class AspectRatioSelectorsKt {
    private AspectRatioSelectorsKt() {
    }

    /** Lets the given selector choose among the 4:3 resolutions only. */
    public static Function1<Iterable<Resolution>, Resolution> standardRatio(
            final Function1<Iterable<Resolution>, Resolution> selector) {
        return new Function1<Iterable<Resolution>, Resolution>() {
            @Override
            public Resolution invoke(Iterable<Resolution> choices) {
                List<Resolution> fourByThree = new ArrayList<Resolution>();
                for (Resolution r : choices) {
                    float ratio = (float) Math.max(r.width, r.height) / Math.min(r.width, r.height);
                    if (Math.abs(ratio - 4f / 3f) < 0.01f) {
                        fourByThree.add(r);
                    }
                }
                return selector.invoke(fourByThree);
            }
        };
    }
}
