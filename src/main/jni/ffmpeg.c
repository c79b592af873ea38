/* Empty on purpose: libffmpeg.so only exists so that System.loadLibrary("ffmpeg") pulls in the FFmpeg libraries it is linked against. */
