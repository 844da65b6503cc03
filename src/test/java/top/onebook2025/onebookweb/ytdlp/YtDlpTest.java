/*
 * Exercises the YtDlp plugin's extractInfo against a served watch page that embeds a player
 * response as JSON. The tests check which video and audio streams are chosen, the title, thumbnail
 * and duration, and the rejections for an unplayable page and an empty url.
 */
package top.onebook2025.onebookweb.ytdlp;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import top.onebook2025.onebookweb.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class YtDlpTest extends AppTestBase {
    private static final String MEDIA = "https://media.appsite.example/";

    /**
     * Audio entries pass height 0, and muxed formats pass bitrate 0.
     */
    private static JSONObject format(String mime, int height, int bitrate, String name) throws Exception {
        return new JSONObject().put("mimeType", mime).put("height", height)
                .put("averageBitrate", bitrate).put("url", MEDIA + name);
    }

    /** Lays out a watch page whose player response has the given playability status. */
    private void serveWatchPage(String id, JSONObject playability) throws Exception {
        JSONObject player = new JSONObject()
                .put("playabilityStatus", playability)
                .put("streamingData", new JSONObject()
                        .put("formats", new JSONArray()
                                .put(format("video/mp4; codecs=\"avc1\"", 360, 0, "v360.mp4"))
                                .put(format("video/mp4; codecs=\"avc1\"", 720, 0, "v720.mp4"))
                                .put(format("video/webm; codecs=\"vp9\"", 1440, 0, "v1440.webm")))
                        .put("adaptiveFormats", new JSONArray()
                                .put(format("video/mp4; codecs=\"avc1\"", 1080, 4000000, "v1080.mp4"))
                                .put(format("audio/mp4; codecs=\"mp4a\"", 0, 129000, "a129.m4a"))
                                .put(format("audio/webm; codecs=\"opus\"", 0, 160000, "a160.webm"))))
                .put("videoDetails", new JSONObject().put("title", "A talk").put("lengthSeconds", "213")
                        .put("thumbnail", new JSONObject().put("thumbnails", new JSONArray()
                                .put(new JSONObject().put("url", MEDIA + "t1.jpg"))
                                .put(new JSONObject().put("url", MEDIA + "t2.jpg")))));
        // Another statement follows the object, so the page holds more script after its closing
        // brace.
        String page = "<html><script>var ytInitialPlayerResponse = " + player + ";var meta = {};</script></html>";
        // The page is keyed by host and path, including the ?v= query.
        Files.write(served("www.youtube.com/watch?v=" + id).toPath(), page.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void extractInfoPicksStreamsAndDetails() throws Exception {
        serveWatchPage("abcDEF12345", new JSONObject().put("status", "OK"));
        JSONObject info = call("YtDlp", "extractInfo", "{\"url\":\"https://www.youtube.com/watch?v=abcDEF12345\"}")
                .getJSONObject("resolved");
        // The chosen stream is the 720 muxed mp4 from formats, not the 1080 adaptive mp4 or the
        // 1440 webm.
        assertEquals(MEDIA + "v720.mp4", info.getString("streamUrl"));
        // The 160000 bps opus entry wins over the 129000 bps mp4a entry.
        assertEquals(MEDIA + "a160.webm", info.getString("audioUrl"));
        assertEquals("A talk", info.getString("title"));
        assertEquals(MEDIA + "t1.jpg", info.getString("thumbnail"));
        // lengthSeconds is the string "213", yet duration comes back as a number.
        assertEquals(213.0, info.getDouble("duration"), 0);
    }

    @Test
    public void extractInfoRejectsUnplayablePageAndEmptyUrl() throws Exception {
        // The youtu.be form maps to the same page as watch?v=xyz, and the id need only match
        // [A-Za-z0-9_-]+.
        serveWatchPage("xyz", new JSONObject().put("status", "LOGIN_REQUIRED").put("reason", "Sign in to confirm your age"));
        assertEquals("Sign in to confirm your age",
                call("YtDlp", "extractInfo", "{\"url\":\"https://youtu.be/xyz\"}").getString("rejected"));
        assertEquals("url required", call("YtDlp", "extractInfo", "{\"url\":\"\"}").getString("rejected"));
    }
}
