// Stand-in for NewPipe Extractor (served only on JitPack, not reachable here): reads a watch page's player response.
package org.schabi.newpipe.extractor.services.youtube;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.VideoStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class YoutubeStreamExtractor extends StreamExtractor {
    private static final String MARK = "ytInitialPlayerResponse";

    private final String videoId;
    private JSONObject player;

    YoutubeStreamExtractor(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void fetchPage() throws IOException, ExtractionException {
        String url = "https://www.youtube.com/watch?v=" + videoId;
        Map<String, List<String>> headers = Collections.singletonMap("Accept-Language",
                Collections.singletonList(NewPipe.getPreferredLocalization().getLocalizationCode()));
        Response response = NewPipe.getDownloader().execute(new Request("GET", url, headers, null));
        if (response.responseCode() != 200) throw new ExtractionException("HTTP " + response.responseCode() + " " + url);
        String page = response.responseBody();
        int at = page.indexOf(MARK);
        int start = at < 0 ? -1 : page.indexOf('{', at);
        if (start < 0) throw new ExtractionException("no player response in page");
        try {
            player = (JSONObject) new JSONTokener(page.substring(start)).nextValue();
        } catch (JSONException | ClassCastException e) {
            throw new ExtractionException("bad player response: " + e.getMessage());
        }
        JSONObject playability = player.optJSONObject("playabilityStatus");
        String status = playability == null ? "" : playability.optString("status");
        if (!"OK".equals(status)) {
            String reason = playability == null ? "" : playability.optString("reason");
            throw new ExtractionException(reason.isEmpty() ? "not playable: " + status : reason);
        }
    }

    private JSONArray formats(String key) {
        JSONObject data = player.optJSONObject("streamingData");
        JSONArray list = data == null ? null : data.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    @Override
    public List<VideoStream> getVideoStreams() {
        List<VideoStream> out = new ArrayList<>();
        JSONArray list = formats("formats");
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.optJSONObject(i);
            // Formats whose URL sits in a signatureCipher field rather than a plain url are
            // skipped in this stub, whereas NewPipe Extractor deciphers them into playable stream
            // URLs.
            if (f == null || f.optString("url").isEmpty()) continue;
            String mime = f.optString("mimeType");
            String container = mime.replaceFirst("^[^/]*/", "").replaceFirst(";.*", "").trim();
            out.add(new VideoStream(f.optString("url"), f.optInt("height"), container));
        }
        return out;
    }

    @Override
    public List<AudioStream> getAudioStreams() {
        List<AudioStream> out = new ArrayList<>();
        JSONArray list = formats("adaptiveFormats");
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.optJSONObject(i);
            if (f == null || f.optString("url").isEmpty() || !f.optString("mimeType").startsWith("audio/")) continue;
            int bitsPerSecond = f.optInt("averageBitrate", f.optInt("bitrate"));
            out.add(new AudioStream(f.optString("url"), bitsPerSecond / 1000));
        }
        return out;
    }

    private JSONObject details() {
        JSONObject details = player.optJSONObject("videoDetails");
        return details == null ? new JSONObject() : details;
    }

    @Override
    public String getName() {
        // A missing title gives null in this stub, whereas NewPipe Extractor throws a
        // ParsingException when it cannot read the name.
        return details().optString("title", null);
    }

    @Override
    public List<Image> getThumbnails() {
        List<Image> out = new ArrayList<>();
        JSONObject thumbnail = details().optJSONObject("thumbnail");
        JSONArray list = thumbnail == null ? null : thumbnail.optJSONArray("thumbnails");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            if (t != null && !t.optString("url").isEmpty()) out.add(new Image(t.optString("url")));
        }
        return out;
    }

    @Override
    public long getLength() {
        return details().optLong("lengthSeconds");
    }
}
