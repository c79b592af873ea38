// Stand-in for the io.fotoapparat camera library (the camera is a device): the generic selectors. A selector is a function from the choices a lens
// offers to the one it picks, or null if none suits.
package io.fotoapparat.selector;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;

public final class SelectorsKt {
    private SelectorsKt() {
    }

    /** Picks the given value if it is among the choices. */
    public static <T> Function1<Iterable<T>, T> single(final T value) {
        return new Function1<Iterable<T>, T>() {
            @Override
            public T invoke(Iterable<T> choices) {
                for (T choice : choices) {
                    if (choice.equals(value)) {
                        return choice;
                    }
                }
                return null;
            }
        };
    }

    /** Picks what the first selector that picks anything picks. */
    @SafeVarargs
    public static <T> Function1<Iterable<T>, T> firstAvailable(final Function1<Iterable<T>, T>... selectors) {
        return new Function1<Iterable<T>, T>() {
            @Override
            public T invoke(Iterable<T> choices) {
                for (Function1<Iterable<T>, T> selector : selectors) {
                    T choice = selector.invoke(choices);
                    if (choice != null) {
                        return choice;
                    }
                }
                return null;
            }
        };
    }

    /** Picks the greatest choice in the given order. */
    static <T> Function1<Iterable<T>, T> highest(final Comparator<? super T> order) {
        return new Function1<Iterable<T>, T>() {
            @Override
            public T invoke(Iterable<T> choices) {
                T best = null;
                for (T choice : choices) {
                    if (best == null || order.compare(choice, best) > 0) {
                        best = choice;
                    }
                }
                return best;
            }
        };
    }
}
