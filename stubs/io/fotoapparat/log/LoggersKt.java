// Stand-in for the io.fotoapparat camera library (the camera is a device): the logger factories (Kotlin top-level functions, hence the Kt class).
package io.fotoapparat.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public final class LoggersKt {
    private static final String TAG = "Fotoapparat";

    private LoggersKt() {
    }

    /** Logs to logcat. */
    public static Logger logcat() {
        return new Logger() {
            @Override
            public void log(String message) {
                Log.d(TAG, message);
            }
        };
    }

    /** Appends each line to fotoapparat.log in the app's external files directory (internal if there is none). */
    public static Logger fileLogger(Context context) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new Logger() {
            @Override
            public void log(String message) {
                File dir = app.getExternalFilesDir(null);
                File file = new File(dir != null ? dir : app.getFilesDir(), "fotoapparat.log");
                try (Writer out = new FileWriter(file, true)) {
                    out.write(message + "\n");
                } catch (IOException e) {
                    Log.w(TAG, "Could not write " + file, e);
                }
            }
        };
    }

    /** Hands each line to all the given loggers. */
    public static Logger loggers(final Logger... loggers) {
        return new Logger() {
            @Override
            public void log(String message) {
                for (Logger logger : loggers) {
                    logger.log(message);
                }
            }
        };
    }
}
