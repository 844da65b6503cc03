/*
 * Exposes on-device Whisper speech recognition to JavaScript as a Capacitor plugin. It lists
 * catalog models with their on-disk state, stores the selected model in shared preferences, and
 * downloads or deletes model files. For a transcription, the single io thread picks a model,
 * downloads it if needed and loads one native context held in ctxPtr. It then fetches the audio
 * from a URL, decodes it to a temporary PCM file and feeds overlapping chunks to the native
 * library. Cues and progress reach JavaScript as transcribeCues and transcribeProgress events
 * before the call resolves. Model downloads race several mirrors and emit downloadProgress events,
 * and limits on chunk length, audio bytes and decode time scale with device RAM.
 */
package top.onebook2025.onebookweb.whisper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * On-device speech recognition with Whisper.
 * Models stored in app files/whisper/; the recommended model depends on device RAM.
 */
@CapacitorPlugin(name = "NativeWhisper")
public class WhisperPlugin extends Plugin {

    private static final String TAG = "OBWhisper";
    /**
     * Shared preferences file holding the selected model id under KEY_SELECTED;
     * getSelectedModelId, setSelectedModel and downloadModel read or write it.
     */
    private static final String PREFS = "ob_whisper";
    private static final String KEY_SELECTED = "selected_model_id";

    /**
     * A single worker thread runs downloads, deletes and transcriptions one at a time in
     * submission order, so a transcription queued behind a model download waits for it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    // Model info answers on its own thread, so it is not held up by a download running on io.
    private final ExecutorService info = Executors.newSingleThreadExecutor();
    /**
     * Native Whisper context handle, 0 when none is loaded; ensureContext and deleteModel change
     * it under the plugin's monitor, and it is kept paired with loadedModelPath.
     */
    private long ctxPtr = 0L;
    private String loadedModelPath = null;
    /**
     * Maps a model id to an in-progress flag; downloadModel sets it before queuing and clears it
     * in its finally block, getModelInfo reports it, and a missing entry counts as not
     * downloading.
     */
    private final Map<String, Boolean> downloading = new ConcurrentHashMap<>();

    @Override
    protected void handleOnDestroy() {
        // shutdown refuses new tasks but lets tasks already queued run to completion.
        io.shutdown();
        info.shutdown();
    }

    @PluginMethod
    public void getModelInfo(PluginCall call) {
        info.execute(() -> {
            try {
                // The RAM-based recommendation is the fallback for getSelectedModelId, which also
                // saves it when no valid id is stored, so this read can write preferences.
                long ramMb = deviceRamMb();
                String recommended = WhisperModelCatalog.recommendForRamMb(ramMb);
                String selected = getSelectedModelId(recommended);
                JSArray models = new JSArray();
                File dir = modelsDir();

                for (WhisperModelCatalog.Model m : WhisperModelCatalog.ALL) {
                    File f = new File(dir, m.fileName);
                    JSObject obj = new JSObject();
                    obj.put("id", m.id);
                    obj.put("fileName", m.fileName);
                    obj.put("sizeMb", sizeMbFor(m.id));
                    obj.put("minBytes", m.minBytes);
                    // downloaded requires the final file to reach minBytes, while bytesOnDisk
                    // reports whatever size that file has, or 0 when it is absent.
                    obj.put("downloaded", f.exists() && f.length() >= m.minBytes);
                    obj.put("bytesOnDisk", f.exists() ? f.length() : 0);
                    obj.put("downloading", Boolean.TRUE.equals(downloading.get(m.id)));
                    models.put(obj);
                }

                JSObject ret = new JSObject();
                ret.put("deviceRamMb", ramMb);
                ret.put("recommendedModelId", recommended);
                ret.put("selectedModelId", selected);
                ret.put("models", models);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "getModelInfo failed", e);
                // Exceptions without a message still reject with fixed text, the same pattern the
                // other methods use.
                call.reject(e.getMessage() == null ? "model info failed" : e.getMessage());
            }
        });
    }

    @PluginMethod
    public void setSelectedModel(PluginCall call) {
        String modelId = call.getString("modelId");
        // Only ids the catalog knows are stored; a null or unknown id rejects without touching
        // preferences.
        WhisperModelCatalog.Model model = WhisperModelCatalog.byId(modelId);
        if (model == null) {
            call.reject("unknown modelId");
            return;
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs().edit().putString(KEY_SELECTED, model.id).apply();
        call.resolve();
    }

    @PluginMethod
    public void downloadModel(PluginCall call) {
        String modelId = call.getString("modelId");
        WhisperModelCatalog.Model model = WhisperModelCatalog.byId(modelId);
        if (model == null) {
            call.reject("unknown modelId");
            return;
        }
        // put returns the previous flag, so marking and checking happen in one atomic map step: a
        // second call for the same id while the first is queued or running sees true and rejects.
        if (Boolean.TRUE.equals(downloading.put(model.id, true))) {
            call.reject("already downloading");
            return;
        }
        io.execute(() -> {
            try {
                // downloadModelFile returns at once when a complete file already exists, so
                // repeating a download just reselects the model.
                File dest = downloadModelFile(model, true);
                // A finished download also becomes the selected model.
                prefs().edit().putString(KEY_SELECTED, model.id).apply();
                JSObject ret = new JSObject();
                ret.put("modelId", model.id);
                ret.put("bytesOnDisk", dest.length());
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "downloadModel failed", e);
                call.reject(e.getMessage() == null ? "download failed" : e.getMessage());
            } finally {
                // The flag is cleared on both success and failure, so the model can be downloaded
                // again.
                downloading.put(model.id, false);
            }
        });
    }

    @PluginMethod
    public void deleteModel(PluginCall call) {
        String modelId = call.getString("modelId");
        WhisperModelCatalog.Model model = WhisperModelCatalog.byId(modelId);
        if (model == null) {
            call.reject("unknown modelId");
            return;
        }
        io.execute(() -> {
            try {
                File dir = modelsDir();
                File f = new File(dir, model.fileName);
                // Removes the finished file and any leftover .part file; delete results are
                // ignored, so the call resolves even if a delete does not happen.
                File part = new File(dir, model.fileName + ".part");
                if (f.exists()) f.delete();
                if (part.exists()) part.delete();
                // Locks the same monitor as ensureContext, so the context is not freed while it is
                // being swapped; it is released only when it was loaded from exactly this file.
                synchronized (WhisperPlugin.this) {
                    if (loadedModelPath != null && loadedModelPath.equals(f.getAbsolutePath())) {
                        if (ctxPtr != 0) {
                            WhisperLib.freeContext(ctxPtr);
                            ctxPtr = 0;
                        }
                        loadedModelPath = null;
                    }
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "delete failed" : e.getMessage());
            }
        });
    }

    @PluginMethod
    public void transcribe(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("url required");
            return;
        }
        // language defaults to en here, and again at the native call if an empty string was
        // passed.
        String language = call.getString("language", "en");
        String requestedModel = call.getString("modelId");

        io.execute(() -> {
            File audioTmp = null;
            File pcmTmp = null;
            try {
                long ramMb = deviceRamMb();
                String recommended = WhisperModelCatalog.recommendForRamMb(ramMb);
                // A valid requested id wins; otherwise the saved selection is used, and failing
                // that the RAM recommendation, which getSelectedModelId then saves.
                WhisperModelCatalog.Model model = WhisperModelCatalog.byId(requestedModel);
                if (model == null) {
                    model = WhisperModelCatalog.byId(getSelectedModelId(recommended));
                }
                if (model == null) {
                    throw new Exception("no whisper model selected");
                }
                // Below 6144 MB any model other than tiny is replaced, even one explicitly
                // requested. For example, a 4000 MB device asking for small transcribes with tiny,
                // and the result's modelId reports tiny.
                if (ramMb < 6144 && !"tiny".equals(model.id)) {
                    Log.w(TAG, "forcing tiny model on low-RAM device (" + ramMb + " MB)");
                    model = WhisperModelCatalog.TINY;
                }

                // Overall fraction milestones: 0.08 to 0.22 while loading the model, 0.22 to 0.32
                // while fetching audio, 0.32 to 0.40 while decoding, 0.40 to 0.98 while
                // transcribing, and 1.0 when done.
                emitTranscribeProgress("loading_model", 0.08, 0);
                // This may download the model and emit downloadProgress events; ensureContext then
                // reuses the loaded context when the path matches.
                File modelFile = ensureModel(model, true);
                ensureContext(modelFile);
                emitTranscribeProgress("loading_model", 0.22, 1);

                audioTmp = File.createTempFile("ob-asr-", ".bin", getContext().getCacheDir());
                // Byte cap for the fetched audio: 96, 160 or 256 MiB for devices below 4096 MB,
                // below 6144 MB, and larger.
                long maxDownloadBytes = maxAudioBytesForRam(ramMb);
                // audioCut is true when only the first cap bytes were kept.
                boolean audioCut = downloadAudioTo(url.trim(), audioTmp, maxDownloadBytes);
                emitTranscribeProgress("fetching_audio", 0.32, 1);

                int maxDecodeSec = maxTranscribeSecondsForRam(ramMb);
                emitTranscribeProgress("decoding", 0.32, 0);
                // Decoding stops at maxDecodeSec seconds. The callback maps its 0..1 fraction into
                // the 0.32 to 0.40 overall range, so half decoded gives 0.36.
                pcmTmp = AudioToPcm.decodeToTempS16(
                        audioTmp, getContext().getCacheDir(), maxDecodeSec,
                        (fraction) -> emitTranscribeProgress(
                                "decoding",
                                0.32 + 0.08 * Math.max(0, Math.min(1, fraction)),
                                fraction
                        )
                );
                // The compressed audio is deleted as soon as the PCM exists, and the variable is
                // nulled so the finally block skips it.
                if (audioTmp.exists()) audioTmp.delete();
                audioTmp = null;

                int totalSamples = AudioToPcm.s16SampleCount(pcmTmp);
                // 1600 samples is 0.1 s at the 16000 samples per second this code divides by.
                if (totalSamples < 1600) {
                    throw new Exception("audio too short");
                }
                double totalSec = totalSamples / 16000.0;
                // Marked truncated when bytes were cut during the fetch or the decoded length
                // reached the decode limit; a 3-hour limit is 172,800,000 samples.
                final boolean truncated = audioCut || totalSamples >= maxDecodeSec * 16000;

                // Chunks are 30, 45 or 90 s depending on RAM. For 100 s of audio in 45 s chunks,
                // chunkSamples is 720000, overlapSamples is 8000 and chunkCount is ceil(100/45) =
                // 3.
                int chunkSec = chunkTargetSecondsForRam(ramMb);
                double overlapSec = 0.5;
                int chunkSamples = chunkSec * 16000;
                int overlapSamples = (int) Math.round(overlapSec * 16000.0);
                int chunkCount = Math.max(1, (int) Math.ceil(totalSec / chunkSec));

                Log.i(TAG, "chunked ASR chunks≈" + chunkCount + " targetSec=" + chunkSec
                        + " mediaSec=" + String.format("%.1f", totalSec) + " ramMb=" + ramMb);

                JSArray allCues = new JSArray();
                int cueSeq = 0;
                int chunkStart = 0;
                int chunkIndex = 0;

                // The loop stops once 800 samples (0.05 s) or fewer remain past chunkStart, so a
                // tiny tail is never sent as its own chunk.
                while (chunkStart < totalSamples - 800) {
                    int thisChunkSamples = Math.min(chunkSamples, totalSamples - chunkStart);
                    // Later chunks re-read a short overlap before their start for context.
                    int readStart = chunkIndex > 0 ? Math.max(0, chunkStart - overlapSamples) : chunkStart;
                    // The overlap extends only backwards and readEnd never passes the end. In the
                    // 100 s example, the second chunk reads samples 712000 to 1440000, which is
                    // 44.5 s to 90 s.
                    int readEnd = Math.min(totalSamples, chunkStart + thisChunkSamples);
                    int readCount = readEnd - readStart;
                    // A fragment shorter than 0.1 s ends the loop instead of being transcribed.
                    if (readCount < 1600) break;

                    final double overallBase = 0.40;
                    final double overallSpan = 0.58;
                    double chunkStartSec = chunkStart / 16000.0;
                    // Before transcribing, a chunk counts as 15% started: chunk 1 of 3 gives phase
                    // 0.05 and overall 0.40 + 0.58 × 0.05 = 0.429.
                    double phase = chunkCount > 0 ? (chunkIndex + 0.15) / (double) chunkCount : 1.0;
                    double overall = overallBase + overallSpan * Math.min(0.98, phase);
                    // The int chunk arguments select the chunkIndex/chunkCount overload, and
                    // chunkIndex is reported 1-based.
                    emitTranscribeProgress("transcribing", overall, Math.min(0.99, (chunkIndex + 0.15) / chunkCount), chunkIndex + 1, chunkCount);

                    float[] pcmChunk = AudioToPcm.readS16Chunk(pcmTmp, readStart, readCount);
                    if (pcmChunk.length < 1600) {
                        break;
                    }

                    // Every call reuses ctxPtr, and the segment getters below read the result of
                    // this latest call, so they must run before the next chunk.
                    int rc = WhisperLib.fullTranscribe(ctxPtr, pcmChunk, language != null && !language.isEmpty() ? language : "en");
                    if (rc != 0) throw new Exception("whisper_full failed: " + rc);
                    // Segment times are divided by 100 and then shifted by offset, the chunk's
                    // read start in seconds, to place them in the whole audio.
                    double offset = readStart / 16000.0;
                    // Segments starting inside the overlap were already emitted by the previous chunk.
                    double keepBefore = chunkIndex > 0
                            ? chunkStartSec - 0.05
                            : -1.0;
                    JSArray newCues = new JSArray();
                    int nSeg = WhisperLib.getTextSegmentCount(ctxPtr);
                    for (int i = 0; i < nSeg; i++) {
                        String txt = WhisperLib.getTextSegment(ctxPtr, i);
                        if (txt == null) continue;
                        String trimmed = txt.trim();
                        if (trimmed.isEmpty()) continue;
                        double t0 = (WhisperLib.getTextSegmentT0(ctxPtr, i) / 100.0) + offset;
                        double t1 = (WhisperLib.getTextSegmentT1(ctxPtr, i) / 100.0) + offset;
                        // When the second chunk starts at 45 s, keepBefore is 44.95, so a segment
                        // starting at 44.6 s in the overlap is dropped; the first chunk uses -1
                        // and keeps everything.
                        if (keepBefore >= 0 && t0 < keepBefore) {
                            continue;
                        }
                        JSObject cue = new JSObject();
                        // Ids join a running sequence number with the start time in milliseconds,
                        // so the fourth cue at 12.3456 s becomes w3-12346, and ids stay unique
                        // across chunks.
                        cue.put("id", "w" + (cueSeq++) + "-" + Math.round(t0 * 1000));
                        cue.put("start", t0);
                        // The end is forced to at least 0.2 s after the start, which also covers a
                        // t1 at or before t0.
                        cue.put("end", Math.max(t0 + 0.2, t1));
                        cue.put("text", trimmed);
                        newCues.put(cue);
                        // The same cue object goes both into the per-chunk event and into the
                        // final list.
                        allCues.put(cue);
                    }
                    if (newCues.length() > 0) {
                        // Partial cues stream to JavaScript for each chunk with done false; a
                        // chunk whose segments were all filtered out emits nothing.
                        emitTranscribeCues(newCues, chunkIndex + 1, chunkCount, false);
                    }

                    // Advancing by the chunk's own length rather than readCount means overlap
                    // samples are never counted twice.
                    chunkStart += thisChunkSamples;
                    chunkIndex++;
                    double doneFrac = chunkCount > 0 ? chunkIndex / (double) chunkCount : 1.0;
                    emitTranscribeProgress("transcribing", overallBase + overallSpan * Math.min(0.98, doneFrac), Math.min(1.0, (double) chunkIndex / chunkCount), chunkIndex, chunkCount);
                    // Low-RAM devices request a garbage collection between chunks.
                    if (ramMb < 6144) {
                        System.gc();
                    }
                }

                // The final event repeats every cue with done true, so listeners can replace any
                // partial list they built.
                emitTranscribeCues(allCues, chunkCount, chunkCount, true);

                JSObject ret = new JSObject();
                ret.put("cues", allCues);
                ret.put("modelId", model.id);
                ret.put("truncated", truncated);
                ret.put("durationSec", totalSec);
                ret.put("chunkCount", chunkCount);
                emitTranscribeProgress("done", 1.0, 1, chunkCount, chunkCount);
                call.resolve(ret);
            } catch (OutOfMemoryError oom) {
                Log.e(TAG, "transcribe OOM", oom);
                System.gc();
                call.reject("out of memory — use Whisper tiny / shorter episode");
            } catch (Throwable t) {
                Log.e(TAG, "transcribe failed", t);
                call.reject(t.getMessage() == null ? "whisper failed" : t.getMessage());
            } finally {
                // Temp files are deleted on every path; audioTmp is already null after a
                // successful decode.
                if (audioTmp != null && audioTmp.exists()) audioTmp.delete();
                if (pcmTmp != null && pcmTmp.exists()) pcmTmp.delete();
            }
        });
    }

    /**
     * Sends a transcribeCues event, where chunkIndex is the 1-based number of the last chunk the
     * cues cover.
     */
    private void emitTranscribeCues(JSArray cues, int chunkIndex, int chunkCount, boolean done) {
        JSObject ev = new JSObject();
        ev.put("cues", cues);
        ev.put("chunkIndex", chunkIndex);
        ev.put("chunkCount", chunkCount);
        ev.put("done", done);
        notifyListeners("transcribeCues", ev);
    }

    /**
     * Shorter overloads fill the omitted fields with -1, which the full overload treats as absent.
     */
    private void emitTranscribeProgress(String phase, double fraction) {
        emitTranscribeProgress(phase, fraction, -1, -1, -1);
    }

    private void emitTranscribeProgress(String phase, double fraction, double phaseFraction) {
        emitTranscribeProgress(phase, fraction, phaseFraction, -1, -1);
    }

    /**
     * Emits transcribeProgress with fraction clamped to 0..1, adding phaseFraction, chunkIndex and
     * chunkCount only when they are not negative.
     */
    private void emitTranscribeProgress(
            String phase,
            double fraction,
            double phaseFraction,
            int chunkIndex,
            int chunkCount
    ) {
        JSObject ev = new JSObject();
        ev.put("phase", phase);
        ev.put("fraction", Math.max(0, Math.min(1, fraction)));
        if (phaseFraction >= 0) ev.put("phaseFraction", Math.max(0, Math.min(1, phaseFraction)));
        if (chunkIndex >= 0) ev.put("chunkIndex", chunkIndex);
        if (chunkCount >= 0) ev.put("chunkCount", chunkCount);
        notifyListeners("transcribeProgress", ev);
    }

    /**
     * Same event, but with byte counts instead of chunk numbers. Java picks this overload when the
     * last two arguments are long, as in downloadAudioTo, and totalBytes is left out unless it is
     * positive.
     */
    private void emitTranscribeProgress(
            String phase,
            double fraction,
            double phaseFraction,
            long downloadedBytes,
            long totalBytes
    ) {
        JSObject ev = new JSObject();
        ev.put("phase", phase);
        ev.put("fraction", Math.max(0, Math.min(1, fraction)));
        if (phaseFraction >= 0) ev.put("phaseFraction", Math.max(0, Math.min(1, phaseFraction)));
        if (downloadedBytes >= 0) ev.put("downloadedBytes", downloadedBytes);
        if (totalBytes > 0) ev.put("totalBytes", totalBytes);
        notifyListeners("transcribeProgress", ev);
    }

    /**
     * Chunk length by RAM: 30 s below 4096 MB, 45 s below 6144 MB, otherwise 90 s.
     */
    private static int chunkTargetSecondsForRam(long ramMb) {
        if (ramMb < 4096) return 30;
        if (ramMb < 6144) return 45;
        return 90;
    }

    /**
     * Cap on fetched audio bytes by RAM; downloadAudioTo raises any value below 8 MiB to 8 MiB.
     */
    private static long maxAudioBytesForRam(long ramMb) {
        if (ramMb < 4096) return 96L * 1024 * 1024;
        if (ramMb < 6144) return 160L * 1024 * 1024;
        return 256L * 1024 * 1024;
    }

    /** Longest slice decoded to PCM, in seconds. */
    private static int maxTranscribeSecondsForRam(long ramMb) {
        // 3 hours below 3072 MB, otherwise 6 hours.
        if (ramMb < 3072) return 3 * 3600;
        return 6 * 3600;
    }

    /**
     * Reuses the current context when it came from the same path; otherwise it frees the existing
     * one first. A 0 handle from init throws and leaves no context loaded.
     */
    private synchronized void ensureContext(File modelFile) {
        String path = modelFile.getAbsolutePath();
        if (ctxPtr != 0 && path.equals(loadedModelPath)) return;
        if (ctxPtr != 0) {
            WhisperLib.freeContext(ctxPtr);
            ctxPtr = 0;
            loadedModelPath = null;
        }
        ctxPtr = WhisperLib.initContext(path);
        if (ctxPtr == 0) throw new RuntimeException("whisper init failed");
        loadedModelPath = path;
    }

    /**
     * Returns the existing file when it already holds at least minBytes, and otherwise downloads
     * it.
     */
    private File ensureModel(WhisperModelCatalog.Model model, boolean reportProgress) throws Exception {
        File dir = modelsDir();
        File dest = new File(dir, model.fileName);
        if (dest.exists() && dest.length() >= model.minBytes) return dest;
        return downloadModelFile(model, reportProgress);
    }

    /**
     * Races the download URLs in parallel; the first complete, verified file wins.
     */
    private File downloadModelFile(WhisperModelCatalog.Model model, boolean reportProgress) throws Exception {
        File dir = modelsDir();
        File dest = new File(dir, model.fileName);
        // Checked again here because downloadModel calls this method directly.
        if (dest.exists() && dest.length() >= model.minBytes) return dest;

        String[] urls = model.downloadUrls();
        AtomicBoolean cancelled = new AtomicBoolean(false);
        AtomicReference<File> winner = new AtomicReference<>();
        AtomicReference<Exception> lastErr = new AtomicReference<>();
        AtomicLong lastEmitBytes = new AtomicLong(0);
        CountDownLatch latch = new CountDownLatch(1);
        AtomicInteger failures = new AtomicInteger();

        List<File> parts = new ArrayList<>();
        // At most three mirrors download at once; any further URLs wait in the pool queue and
        // return without work once cancelled is set.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(3, urls.length));
        try {
            for (int i = 0; i < urls.length; i++) {
                final int idx = i;
                final String url = urls[i];
                // Each mirror writes its own numbered part file, so parallel downloads never share
                // a file, and stale copies from earlier runs are removed first.
                final File part = new File(dir, model.fileName + ".race" + idx + ".part");
                parts.add(part);
                if (part.exists()) part.delete();
                pool.execute(() -> {
                    if (cancelled.get()) return;
                    try {
                        Log.i(TAG, "race download start: " + url);
                        downloadModelWithProgress(
                                url, part, model, reportProgress, cancelled, lastEmitBytes);
                        if (cancelled.get()) {
                            part.delete();
                            return;
                        }
                        // A stream that completes below minBytes counts as a failure.
                        if (part.length() < model.minBytes) {
                            throw new Exception("model too small: " + part.length());
                        }
                        // compareAndSet lets exactly one finished mirror win; the winner cancels
                        // the others and releases the waiting thread, and later finishers delete
                        // their copies.
                        if (winner.compareAndSet(null, part)) {
                            cancelled.set(true);
                            Log.i(TAG, "race download winner: " + url + " bytes=" + part.length());
                            latch.countDown();
                        } else {
                            part.delete();
                        }
                    } catch (Exception e) {
                        // Errors after cancellation come from cancelled mirrors, so they are not
                        // kept as the error to report.
                        part.delete();
                        if (!cancelled.get()) {
                            lastErr.set(e);
                            Log.w(TAG, "race download failed: " + url, e);
                        }
                        // Once every mirror has failed, nobody can win: stop waiting.
                        if (failures.incrementAndGet() == urls.length) latch.countDown();
                    }
                });
            }

            // Waits up to 480 s for a winner or for every mirror to fail; shutdownNow then
            // interrupts workers that are still running.
            boolean won = latch.await(480, TimeUnit.SECONDS);
            cancelled.set(true);
            pool.shutdownNow();

            File src = winner.get();
            // Without a usable winner, the last recorded mirror error is thrown, or a generic one
            // if none was recorded.
            if (!won || src == null || !src.exists() || src.length() < model.minBytes) {
                Exception err = lastErr.get();
                throw err != null ? err : new Exception("model download race failed");
            }
            if (dest.exists()) dest.delete();
            // renameTo can fail, for example across file systems, so Files.move with
            // REPLACE_EXISTING is the fallback.
            if (!src.renameTo(dest)) {
                Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            for (File p : parts) {
                if (p.exists() && !p.equals(dest)) p.delete();
            }
            if (reportProgress) {
                // Streaming progress stops at 0.99, so completion is reported here as 1.0.
                emitDownloadProgress(model.id, 1.0);
            }
            return dest;
        } finally {
            // Runs on success and failure alike: it stops all workers and deletes every part file
            // except the winner and dest.
            cancelled.set(true);
            pool.shutdownNow();
            File keep = winner.get();
            for (File p : parts) {
                if (p.exists() && (keep == null || !p.equals(keep)) && !p.equals(dest)) {
                    p.delete();
                }
            }
        }
    }

    private void emitDownloadProgress(String modelId, double fraction) {
        JSObject ev = new JSObject();
        ev.put("modelId", modelId);
        ev.put("fraction", Math.max(0, Math.min(1, fraction)));
        notifyListeners("downloadProgress", ev);
    }

    /**
     * Models live in files/whisper under app-private storage, created on demand, and every model
     * path is built from this directory.
     */
    private File modelsDir() throws Exception {
        File dir = new File(getContext().getFilesDir(), "whisper");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("cannot create whisper dir");
        }
        return dir;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored id while the catalog still knows it; otherwise it stores and returns
     * fallback, so an outdated saved id is replaced.
     */
    private String getSelectedModelId(String fallback) {
        String saved = prefs().getString(KEY_SELECTED, null);
        if (saved != null && WhisperModelCatalog.byId(saved) != null) {
            return saved;
        }
        prefs().edit().putString(KEY_SELECTED, fallback).apply();
        return fallback;
    }

    /**
     * Total RAM in MiB, at least 1, taken from MemoryInfo.totalMem; 4096 is assumed when the
     * service is unavailable.
     */
    private long deviceRamMb() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(mi);
            return Math.max(1, mi.totalMem / (1024L * 1024L));
        }
        return 4096;
    }

    /**
     * Size reported as sizeMb in getModelInfo; unknown ids fall through to the tiny value.
     */
    private static int sizeMbFor(String id) {
        switch (id) {
            case "base": return 142;
            case "small": return 466;
            case "tiny":
            default: return 75;
        }
    }

    /**
     * Streams one mirror into dest, honouring cancellation and the catalog's byte cap; a non-2xx
     * response throws before the file is opened.
     */
    private void downloadModelWithProgress(
            String urlStr,
            File dest,
            WhisperModelCatalog.Model model,
            boolean reportProgress,
            AtomicBoolean cancelled,
            AtomicLong lastEmitBytes
    ) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "OneBookAndroid/1.2");
        conn.setRequestProperty("Accept", "*/*");
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("HTTP " + code + " " + urlStr);
        }
        // contentLength is -1 when the server sends none; progress events are then skipped but the
        // download continues.
        long contentLength = conn.getContentLengthLong();
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536];
            long total = 0;
            long lastEmitMs = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                // Checked once per buffer, so a losing mirror stops within one read after a winner
                // is chosen; the exception makes the caller delete the part.
                if (cancelled.get()) {
                    throw new Exception("cancelled");
                }
                total += n;
                // A response larger than maxDownloadBytes throws, and the caller then deletes the
                // partial file.
                if (total > model.maxDownloadBytes) {
                    throw new Exception("download exceeded cap");
                }
                out.write(buf, 0, n);
                // Only the furthest-ahead download reports progress.
                long prevMax;
                // A compare-and-set loop raises the shared maximum to this download's total, so
                // the value only ever grows.
                do {
                    prevMax = lastEmitBytes.get();
                    if (total <= prevMax) break;
                } while (!lastEmitBytes.compareAndSet(prevMax, total));
                // Emits only while this download is at or above the shared maximum, at most once
                // per 200 ms per download, with the fraction capped at 0.99.
                if (reportProgress && contentLength > 0 && total >= lastEmitBytes.get()) {
                    long now = System.currentTimeMillis();
                    if (now - lastEmitMs > 200) {
                        emitDownloadProgress(model.id, Math.min(0.99, total / (double) contentLength));
                        lastEmitMs = now;
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Returns true when the audio was longer than the byte cap and only its start was kept. */
    private boolean downloadAudioTo(String urlStr, File dest, long maxBytes) throws Exception {
        // Long zeros select the byte-count overload; this event marks the start of the fetch at
        // 0.22.
        emitTranscribeProgress("fetching_audio", 0.22, 0, 0L, 0L);
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(120000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "OneBookAndroid/1.2");
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("HTTP " + code + " " + urlStr);
        }
        long contentLength = conn.getContentLengthLong();
        // The cap is at least 8 MiB, and capForUi takes the smaller of the server length and the
        // cap, so progress reaches full scale when either one is reached.
        long cap = Math.max(8L * 1024 * 1024, maxBytes);
        long capForUi = contentLength > 0 ? Math.min(contentLength, cap) : cap;
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536];
            long total = 0;
            long lastEmitMs = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The buffer that crosses the cap is not written, so dest holds at most cap bytes
                // while total exceeds cap, which makes the return value true.
                if (total > cap) {
                    break;
                }
                out.write(buf, 0, n);
                long now = System.currentTimeMillis();
                if (now - lastEmitMs > 150) {
                    // The phase fraction is capped at 0.99 and mapped to overall 0.22 to 0.32, so
                    // 48 MiB of a 96 MiB cap gives phase 0.5 and overall 0.27; events are
                    // throttled to one per 150 ms.
                    double phase = capForUi > 0 ? Math.min(0.99, total / (double) capForUi) : Math.min(0.95, total / (double) cap);
                    double overall = 0.22 + 0.10 * phase;
                    emitTranscribeProgress(
                            "fetching_audio",
                            overall,
                            phase,
                            total,
                            contentLength > 0 ? contentLength : 0
                    );
                    lastEmitMs = now;
                }
            }
            // Fewer than 2048 bytes is treated as a failed fetch, even when the transfer
            // completed.
            if (total < 2048) {
                throw new Exception("audio download too small");
            }
            // Final fetch event at 0.32; when the server sent no length, the bytes received are
            // reported as the total.
            emitTranscribeProgress(
                    "fetching_audio",
                    0.32,
                    1,
                    total,
                    contentLength > 0 ? contentLength : total
            );
            return total > cap;
        } finally {
            conn.disconnect();
        }
    }
}
