// Stand-in for the io.fotoapparat camera library (the camera is a device): what the selected lens can do.
package io.fotoapparat.capability;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.Resolution;

public final class Capabilities {
    private final Set<Flash> flashModes;
    private final Set<Resolution> pictureResolutions;

    public Capabilities(Iterable<Flash> flashModes, Iterable<Resolution> pictureResolutions) {
        this.flashModes = Collections.unmodifiableSet(toSet(flashModes));
        this.pictureResolutions = Collections.unmodifiableSet(toSet(pictureResolutions));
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

    public Set<Resolution> getPictureResolutions() {
        return pictureResolutions;
    }
}
