// Stand-in for the io.fotoapparat camera library (the camera is a device): what the selected lens can do.
package io.fotoapparat.capability;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import io.fotoapparat.parameter.Flash;

/**
 * Only flash modes here, unlike the library, whose capabilities also list focus modes, sizes, zoom
 * and more.
 */
public final class Capabilities {
    private final Set<Flash> flashModes;

    public Capabilities(Iterable<Flash> flashModes) {
        this.flashModes = Collections.unmodifiableSet(toSet(flashModes));
    }

    private static <T> Set<T> toSet(Iterable<T> items) {
        Set<T> set = new LinkedHashSet<T>();
        for (T item : items) {
            set.add(item);
        }
        return set;
    }

    public Set<Flash> getFlashModes() {
        return flashModes;
    }
}
