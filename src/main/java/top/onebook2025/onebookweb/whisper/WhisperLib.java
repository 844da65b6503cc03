package top.onebook2025.onebookweb.whisper;

import io.github.givimad.whisperjni.WhisperContext;
import io.github.givimad.whisperjni.WhisperFullParams;
import io.github.givimad.whisperjni.WhisperJNI;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The plugin's bridge to whisper.cpp, through whisper-jni; a context is known by a handle. */
final class WhisperLib {

    private static final Map<Long, WhisperContext> CONTEXTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static WhisperJNI jni;

    private WhisperLib() {}

    private static synchronized WhisperJNI jni() throws Exception {
        if (jni == null) {
            WhisperJNI.loadLibrary();
            jni = new WhisperJNI();
        }
        return jni;
    }

    /** Handle of the loaded model, or 0 when whisper cannot load it. */
    static long initContext(String modelPath) {
        try {
            WhisperContext ctx = jni().init(Paths.get(modelPath));
            if (ctx == null) return 0;
            long handle = NEXT_HANDLE.getAndIncrement();
            CONTEXTS.put(handle, ctx);
            return handle;
        } catch (Exception e) {
            return 0;
        }
    }

    static void freeContext(long handle) {
        WhisperContext ctx = CONTEXTS.remove(handle);
        if (ctx != null) ctx.close();
    }

    /** Runs whisper on 16 kHz mono samples; returns whisper's code, 0 on success. */
    static int fullTranscribe(long handle, float[] samples, String language) {
        WhisperFullParams params = new WhisperFullParams();
        params.language = language;
        return jni.full(CONTEXTS.get(handle), params, samples, samples.length);
    }

    static int getTextSegmentCount(long handle) {
        return jni.fullNSegments(CONTEXTS.get(handle));
    }

    static String getTextSegment(long handle, int index) {
        return jni.fullGetSegmentText(CONTEXTS.get(handle), index);
    }

    /** Segment start in 10 ms units. */
    static long getTextSegmentT0(long handle, int index) {
        return jni.fullGetSegmentTimestamp0(CONTEXTS.get(handle), index);
    }

    /** Segment end in 10 ms units. */
    static long getTextSegmentT1(long handle, int index) {
        return jni.fullGetSegmentTimestamp1(CONTEXTS.get(handle), index);
    }
}
