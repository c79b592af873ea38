// Stand-in for the io.fotoapparat camera library (the camera is a device): the flash selectors.
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Flash;
import kotlin.jvm.functions.Function1;

/**
 * Only off here, unlike the library, which also has on, auto, torch and autoRedEye.
 */
public final class FlashSelectorsKt {
    private FlashSelectorsKt() {
    }

    public static Function1<Iterable<Flash>, Flash> off() {
        return SelectorsKt.single(Flash.Off);
    }
}
