// Stand-in for NewPipe Extractor (served only on JitPack, not reachable here): what one video page offers.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

import java.io.IOException;
import java.util.List;

public abstract class StreamExtractor {
    /** Fetches and reads the page; the getters answer from it. */
    public abstract void fetchPage() throws IOException, ExtractionException;

    public abstract List<VideoStream> getVideoStreams();

    public abstract List<AudioStream> getAudioStreams();

    public abstract String getName();

    public abstract List<Image> getThumbnails();

    /** Length in seconds. */
    public abstract long getLength();
}
