/*
 * Exercises the NativeWhisper plugin's model calls through the bridge. The calls covered are
 * getModelInfo's catalogue and RAM-based recommendation, setSelectedModel with known and unknown
 * ids, downloadModel racing its mirror files, deleteModel, and a download whose mirrors all fail.
 * Each call's reply is read as a JSON object holding either "resolved" or "rejected".
 */
package top.onebook2025.onebookweb.whisper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import top.onebook2025.onebookweb.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class WhisperModelsTest extends AppTestBase {

    /**
     * If the call was rejected there is no "resolved" key, so getJSONObject throws and the test
     * fails there.
     */
    private JSONObject modelInfo() throws Exception {
        return call("NativeWhisper", "getModelInfo", "{}").getJSONObject("resolved");
    }

    private static JSONObject model(JSONObject info, int index) throws Exception {
        return info.getJSONArray("models").getJSONObject(index);
    }

    @Test
    public void modelInfoFollowsRamAndSelection() throws Exception {
        // At 4096 MB the recommendation is tiny, and with nothing chosen yet the selected id
        // matches it.
        setRamMb(4096);
        JSONObject info = modelInfo();
        assertEquals("tiny", info.getString("recommendedModelId"));
        assertEquals("tiny", info.getString("selectedModelId"));
        JSONArray models = info.getJSONArray("models");
        // The catalogue is fixed at three entries in order, each with file name ggml-<id>.bin,
        // e.g. ggml-base.bin at 142 MB.
        assertEquals(3, models.length());
        String[] ids = {"tiny", "base", "small"};
        int[] sizes = {75, 142, 466};
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], models.getJSONObject(i).getString("id"));
            assertEquals("ggml-" + ids[i] + ".bin", models.getJSONObject(i).getString("fileName"));
            assertEquals(sizes[i], models.getJSONObject(i).getInt("sizeMb"));
            assertFalse(models.getJSONObject(i).getBoolean("downloaded"));
        }

        // Only the RAM changes here, yet the recommendation moves from tiny to small.
        setRamMb(16384);
        assertEquals("small", modelInfo().getString("recommendedModelId"));
        assertTrue(call("NativeWhisper", "setSelectedModel", "{\"modelId\":\"base\"}").has("resolved"));
        assertEquals("base", modelInfo().getString("selectedModelId"));
        assertEquals("unknown modelId",
                call("NativeWhisper", "setSelectedModel", "{\"modelId\":\"huge\"}").getString("rejected"));
    }

    @Test
    public void downloadRacesMirrorsThenDeleteRemovesModel() throws Exception {
        setRamMb(8192);
        for (String url : WhisperModelCatalog.TINY.downloadUrls()) {
            try (RandomAccessFile f = new RandomAccessFile(served(url.substring(8)), "rw")) {
                f.setLength(WhisperModelCatalog.TINY.minBytes);
            }
        }
        JSONObject done = call("NativeWhisper", "downloadModel", "{\"modelId\":\"tiny\"}").getJSONObject("resolved");
        assertEquals(WhisperModelCatalog.TINY.minBytes, done.getLong("bytesOnDisk"));
        // The delta of 0 demands that the final event reports a fraction of exactly 1.0.
        JSONObject last = events.get(events.size() - 1);
        assertEquals("downloadProgress", last.getString("event"));
        assertEquals(1.0, last.getJSONObject("data").getDouble("fraction"), 0);
        File dir = new File(activity.getFilesDir(), "whisper");
        // Exactly one entry is left in filesDir/whisper after the race.
        assertEquals(1, dir.list().length);

        JSONObject info = modelInfo();
        assertTrue(model(info, 0).getBoolean("downloaded"));
        assertEquals("tiny", info.getString("selectedModelId"));

        // Deleting resolves, and index 0 (tiny) then reports not downloaded.
        assertTrue(call("NativeWhisper", "deleteModel", "{\"modelId\":\"tiny\"}").has("resolved"));
        assertFalse(model(modelInfo(), 0).getBoolean("downloaded"));
    }

    @Test
    public void downloadWithNothingServedRejectsAndLeavesNothing() throws Exception {
        // Every mirror answers 404, once the test lets it: until then the download is running.
        CountDownLatch answer = new CountDownLatch(1);
        // Replacing the root context sends every path, and so every mirror, to this one handler.
        server.removeContext("/");
        server.createContext("/", exchange -> {
            try {
                // Blocking on the latch keeps the download in flight while the test checks the
                // flag and the duplicate request. If the latch is never counted down, the handler
                // still answers after 20 s.
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        CompletableFuture<String> failed = new CompletableFuture<>();
        // The outcome completes the future with the error string, or with null on resolve. This
        // lets the test keep going while the download runs.
        activity.getBridge().callPluginMethod("NativeWhisper", "downloadModel",
                new PluginCall(new JSObject("{\"modelId\":\"tiny\"}"), (result, error) -> failed.complete(error)));
        assertTrue(model(modelInfo(), 0).getBoolean("downloading"));
        // A second request for the same model while the first runs is rejected rather than queued.
        assertEquals("already downloading",
                call("NativeWhisper", "downloadModel", "{\"modelId\":\"tiny\"}").getString("rejected"));
        answer.countDown();
        // All mirrors failed: the rejection comes at once, not after the race's timeout.
        String error = failed.get(60, TimeUnit.SECONDS);
        // Passing error as the message shows the actual text if the check fails.
        assertTrue(error, error.startsWith("HTTP 404"));
        // list() gives null for a missing directory, so this also requires the directory to exist
        // and be empty.
        assertEquals(0, new File(activity.getFilesDir(), "whisper").list().length);
    }
}
