// Stand-in for NewPipe Extractor (served only on JitPack, not reachable here): an audio-only stream.
package org.schabi.newpipe.extractor.stream;

public class AudioStream {
    private final String url;
    private final int averageBitrate;

    public AudioStream(String url, int averageBitrate) {
        this.url = url;
        this.averageBitrate = averageBitrate;
    }

    public String getUrl() {
        return url;
    }

    /** In kbit/s. */
    public int getAverageBitrate() {
        return averageBitrate;
    }
}
