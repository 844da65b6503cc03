/*
 * Exposes a Capacitor plugin method, extractInfo, that turns a YouTube URL into playable stream
 * URLs for the JavaScript side by using the NewPipe extractor. Each request is validated on the
 * calling thread, then fetched on one background thread. The result holds a chosen video URL, or
 * the audio URL when no video is usable, plus the best audio URL, the title, the first thumbnail
 * and the duration. NewPipe is set up once through ensureInit, both at load and before each
 * extraction, and the executor is shut down when the plugin is destroyed.
 */
package top.onebook2025.onebookweb.ytdlp;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.VideoStream;

@CapacitorPlugin(name = "YtDlp")
public class YtDlpPlugin extends Plugin {
    private static final String TAG = "OBYtDlp";
    /**
     * With a single thread, extractions run one after another in submission order, and the network
     * fetch stays off the caller's thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final AtomicBoolean inited = new AtomicBoolean(false);

    @Override
    public void load() {
        ensureInit();
    }

    @Override
    protected void handleOnDestroy() {
        io.shutdown();
    }

    @PluginMethod
    public void extractInfo(final PluginCall call) {
        final String url = call.getString("url");
        // A blank or whitespace-only URL is rejected at once, so no task is queued.
        if (url == null || url.trim().isEmpty()) {
            call.reject("url required");
            return;
        }
        io.execute(() -> {
            try {
                ensureInit();
                StreamExtractor ex = ServiceList.YouTube.getStreamExtractor(url.trim());
                ex.fetchPage();

                String streamUrl = pickVideoUrl(ex.getVideoStreams());
                String audioUrl = pickAudioUrl(ex.getAudioStreams());
                // If no video stream qualifies, the audio URL becomes streamUrl, so both keys can
                // then hold the same URL.
                if (streamUrl == null || streamUrl.isEmpty()) streamUrl = audioUrl;
                if (streamUrl == null || streamUrl.isEmpty()) throw new Exception("no playable stream");

                JSObject ret = new JSObject();
                ret.put("streamUrl", streamUrl);
                if (audioUrl != null && !audioUrl.isEmpty()) ret.put("audioUrl", audioUrl);
                if (ex.getName() != null) ret.put("title", ex.getName());
                // Thumbnail and duration are optional, so a failure here just leaves that key out
                // instead of failing the whole call.
                try {
                    if (ex.getThumbnails() != null && !ex.getThumbnails().isEmpty()) {
                        ret.put("thumbnail", ex.getThumbnails().get(0).getUrl());
                    }
                } catch (Throwable ignore) {}
                try { ret.put("duration", (double) ex.getLength()); } catch (Throwable ignore) {}
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "extractInfo failed", e);
                // Only an Exception reaches here; a null message is replaced so the caller always
                // gets some text.
                call.reject(e.getMessage() == null ? "extract failed" : e.getMessage());
            }
        });
    }

    private void ensureInit() {
        if (inited.get()) return;
        // The flag is checked again under the lock so two threads arriving together run
        // NewPipe.init only once; if init throws, the flag stays false and the next call retries.
        synchronized (this) {
            if (inited.get()) return;
            NewPipe.init(new ExtractorDownloader(), new Localization("en", "US"));
            inited.set(true);
        }
    }

    // Picks the tallest stream up to 1080p, giving MP4 streams a small bonus.
    private static String pickVideoUrl(List<VideoStream> streams) {
        if (streams == null || streams.isEmpty()) return null;
        VideoStream best = null;
        int bestH = -1;
        for (VideoStream s : streams) {
            if (s == null || s.getUrl() == null || s.getUrl().isEmpty()) continue;
            int h = 0;
            try { h = s.getHeight(); } catch (Throwable ignore) {}
            // Streams taller than 1080 are skipped, and a stream whose height cannot be read
            // counts as 0. For example, 1080 MP4 scores 1130 and beats 1080 WebM at 1080, while
            // 720 MP4 scores 770.
            if (h > 1080) continue;
            boolean mp4 = s.getUrl().contains("mime=video%2Fmp4") || s.getUrl().contains("audio/mp4") ||
                    (s.getFormat() != null && String.valueOf(s.getFormat()).toLowerCase().contains("mp4"));
            int score = h + (mp4 ? 50 : 0);
            // Strict greater-than keeps the earliest stream among equal scores.
            if (score > bestH) {
                bestH = score;
                best = s;
            }
        }
        // Reached when every non-empty stream was over 1080, so the first non-empty URL is
        // returned instead.
        if (best == null) {
            for (VideoStream s : streams) {
                if (s != null && s.getUrl() != null && !s.getUrl().isEmpty()) return s.getUrl();
            }
            return null;
        }
        return best.getUrl();
    }

    private static String pickAudioUrl(List<AudioStream> streams) {
        if (streams == null || streams.isEmpty()) return null;
        AudioStream best = null;
        int bestBr = -1;
        for (AudioStream s : streams) {
            if (s == null || s.getUrl() == null || s.getUrl().isEmpty()) continue;
            int br = 0;
            try { br = s.getAverageBitrate(); } catch (Throwable ignore) {}
            // Greater-or-equal keeps the last stream among equal bitrates; a bitrate that cannot
            // be read counts as 0, so such a stream can still be picked when nothing scores
            // higher.
            if (br >= bestBr) {
                bestBr = br;
                best = s;
            }
        }
        return best == null ? null : best.getUrl();
    }
}
