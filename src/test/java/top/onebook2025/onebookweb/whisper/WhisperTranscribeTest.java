/*
 * Exercises NativeWhisper's transcribe call. Before each test, RAM is set to 4096 MB and the file
 * from TinyWhisperModel.write is served at both TINY mirror URLs. The tests build silent WAV files
 * and check the resolved result, the order of progress phases in the events, and three rejections.
 */
package top.onebook2025.onebookweb.whisper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import top.onebook2025.onebookweb.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class WhisperTranscribeTest extends AppTestBase {
    private static final String AUDIO = "media.appsite.example/episode.wav";

    @Before
    public void serveModel() throws Exception {
        setRamMb(4096);
        String[] urls = WhisperModelCatalog.TINY.downloadUrls();
        File model = served(urls[0].substring("https://".length()));
        TinyWhisperModel.write(model, WhisperModelCatalog.TINY.minBytes);
        // A hard link gives the second mirror the same bytes without a copy, so the outcome does
        // not depend on which mirror wins.
        Files.createLink(served(urls[1].substring("https://".length())).toPath(), model.toPath());
    }

    /** A silent 16-bit stereo 44.1 kHz WAV (the scripted model ignores the audio). */
    private void serveWav(double seconds) throws Exception {
        // For example, 65 s gives 2,866,500 frames; at 4 bytes a frame (2 channels × 2 bytes) that
        // is 11,466,000 data bytes. The cast truncates, so 0.05 s gives 2205 frames.
        int frames = (int) (seconds * 44100);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(served(AUDIO))))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian while WAV fields are little-endian, hence
            // reverseBytes. 36 counts "WAVE", the 8-byte fmt header, its 16 bytes and the 8-byte
            // data header.
            out.writeInt(Integer.reverseBytes(36 + frames * 4));
            out.writeBytes("WAVEfmt ");
            // These are the fmt fields: size 16; 0x20001 packs format 1 (PCM) and 2 channels; rate
            // 44100; byte rate 176400; and 0x100004 packs block align 4 and 16 bits.
            for (int v : new int[] {16, 0x20001, 44100, 44100 * 4, 0x100004}) out.writeInt(Integer.reverseBytes(v));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(frames * 4));
            out.write(new byte[frames * 4]);
        }
    }

    private JSONObject transcribe() throws Exception {
        return call("NativeWhisper", "transcribe", "{\"url\":\"https://" + AUDIO + "\",\"language\":\"en\"}");
    }

    @Test
    public void transcribeRunsWhisperChunkByChunk() throws Exception {
        serveWav(65);
        JSONObject done = transcribe().getJSONObject("resolved");
        assertEquals("tiny", done.getString("modelId"));
        assertEquals(65, done.getDouble("durationSec"), 0.01);
        // 45 s chunks at 4096 MB; the second chunk's only segment starts in the overlap it re-reads.
        assertEquals(2, done.getInt("chunkCount"));
        JSONArray cues = done.getJSONArray("cues");
        assertEquals(2, cues.length());
        for (int i = 0; i < 2; i++) {
            assertEquals("hello world", cues.getJSONObject(i).getString("text"));
            // With i = 0 the cue spans 0–30 s, and with i = 1 it spans 30–60 s.
            assertEquals(30 * i, cues.getJSONObject(i).getDouble("start"), 0.001);
            assertEquals(30 * i + 30, cues.getJSONObject(i).getDouble("end"), 0.001);
        }

        List<String> phases = new ArrayList<>();
        JSONObject lastCues = null;
        // Consecutive repeats collapse, and events without a phase give "" and are skipped. So
        // "decoding, decoding, transcribing" becomes "decoding, transcribing", and a phase that
        // recurs after another would show twice and fail the check.
        for (JSONObject e : events) {
            JSONObject data = e.getJSONObject("data");
            // This keeps the latest transcribeCues data; if none arrives it stays null and the
            // check below throws.
            if (e.getString("event").equals("transcribeCues")) lastCues = data;
            String phase = data.optString("phase");
            if (!phase.isEmpty() && (phases.isEmpty() || !phases.get(phases.size() - 1).equals(phase))) phases.add(phase);
        }
        assertEquals(List.of("loading_model", "fetching_audio", "decoding", "transcribing", "done"), phases);
        assertTrue(lastCues.getBoolean("done"));
        assertEquals(2, lastCues.getJSONArray("cues").length());
    }

    @Test
    public void transcribeRejectsNoUrlShortAudioAndNoAudioTrack() throws Exception {
        // A blank url of one space counts as missing.
        assertEquals("url required", call("NativeWhisper", "transcribe", "{\"url\":\" \"}").getString("rejected"));
        serveWav(0.05);
        // 0.05 s is only 2205 frames.
        assertEquals("audio too short", transcribe().getString("rejected"));
        // Zero bytes with no RIFF header replace the WAV.
        Files.write(served(AUDIO).toPath(), new byte[4096]);
        assertEquals("no audio track", transcribe().getString("rejected"));
    }
}
