// Stand-in for NewPipe Extractor (served only on JitPack, not reachable here): a stream with video (and audio, when muxed).
package org.schabi.newpipe.extractor.stream;

public class VideoStream {
    private final String url;
    private final int height;
    private final String format;

    public VideoStream(String url, int height, String format) {
        this.url = url;
        this.height = height;
        this.format = format;
    }

    public String getUrl() {
        return url;
    }

    public int getHeight() {
        return height;
    }

    /** The container, from the mime type: mp4, webm, 3gpp. */
    public String getFormat() {
        // A String here; NewPipe Extractor's is a MediaFormat.
        return format;
    }
}
