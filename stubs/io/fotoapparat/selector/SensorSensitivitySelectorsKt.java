// Stand-in for the io.fotoapparat camera library (the camera is a device): the sensor-sensitivity (ISO) selector.
package io.fotoapparat.selector;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;

public final class SensorSensitivitySelectorsKt {
    private SensorSensitivitySelectorsKt() {
    }

    public static Function1<Iterable<Integer>, Integer> highestSensorSensitivity() {
        return SelectorsKt.highest(new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return a.compareTo(b);
            }
        });
    }
}
