// Stand-in for the io.fotoapparat camera library (the camera is a device): a change to the open lens's settings (only the flash here).
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import kotlin.jvm.functions.Function1;

public final class UpdateConfiguration {
    private final Function1<Iterable<Flash>, Flash> flash;

    private UpdateConfiguration(Function1<Iterable<Flash>, Flash> flash) {
        this.flash = flash;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The flash selector, or null to leave the flash as it is. */
    public Function1<Iterable<Flash>, Flash> getFlash() {
        return flash;
    }

    public static final class Builder {
        private Function1<Iterable<Flash>, Flash> flash;

        private Builder() {
        }

        public Builder flash(Function1<Iterable<Flash>, Flash> selector) {
            this.flash = selector;
            return this;
        }

        public UpdateConfiguration build() {
            return new UpdateConfiguration(flash);
        }
    }
}
