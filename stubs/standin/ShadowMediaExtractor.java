// Stand-in for the device's media extractor under Robolectric: a shadow of MediaExtractor that reads a
// PCM WAV file at the given path and offers it as one audio/raw track; any other file has no track.
package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    private byte[] data = new byte[0];
    private MediaFormat format;
    private int frameBytes = 1;
    private int sampleRate = 1;
    private int position;
    private int sampleLength;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // Only a RIFF/WAVE file with 16-bit integer PCM gets a track here; any other file is
            // silently left with none, unlike Android's MediaExtractor, which reads common
            // containers such as MP4, WebM and MP3.
            if (bytes.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return; // RIFF, WAVE
            int channels = 0;
            int bits = 0;
            for (int at = 12; at + 8 <= bytes.length; ) {
                int id = b.getInt(at);
                int size = b.getInt(at + 4);
                if (id == 0x20746d66 && b.getShort(at + 8) == 1) { // "fmt ", integer PCM
                    channels = b.getShort(at + 10);
                    sampleRate = b.getInt(at + 12);
                    bits = b.getShort(at + 22);
                } else if (id == 0x61746164 && channels > 0 && bits == 16) { // "data"
                    int len = Math.min(size, bytes.length - at - 8);
                    data = new byte[len];
                    System.arraycopy(bytes, at + 8, data, 0, len);
                    frameBytes = channels * 2;
                    format = MediaFormat.createAudioFormat("audio/raw", sampleRate, channels);
                    format.setLong(MediaFormat.KEY_DURATION, len / frameBytes * 1_000_000L / sampleRate);
                    return;
                }
                at += 8 + size + (size & 1);
            }
        }
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {}

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (position >= data.length) return -1;
        // As many whole frames as the decoder's input buffer holds.
        sampleLength = Math.min((buffer.capacity() - offset) / frameBytes * frameBytes, data.length - position);
        buffer.position(offset);
        buffer.put(data, position, sampleLength);
        return sampleLength;
    }

    @Implementation
    protected long getSampleTime() {
        return position >= data.length ? -1 : position / frameBytes * 1_000_000L / sampleRate;
    }

    @Implementation
    protected boolean advance() {
        position += sampleLength;
        return position < data.length;
    }

    /**
     * Nothing is freed here, since no native extractor is held.
     */
    @Implementation
    protected void release() {}
}
