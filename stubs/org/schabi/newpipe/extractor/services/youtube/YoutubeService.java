// Stand-in for NewPipe Extractor (served only on JitPack, not reachable here): the YouTube service.
package org.schabi.newpipe.extractor.services.youtube;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

import java.net.URI;

public class YoutubeService {

    /** For a youtube.com/watch?v=ID or youtu.be/ID URL; any other URL is an error. */
    public StreamExtractor getStreamExtractor(String url) throws ExtractionException {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new ExtractionException("invalid url: " + url);
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        String id = null;
        if (host.equals("youtu.be")) {
            id = uri.getPath() == null ? null : uri.getPath().replaceFirst("^/", "");
        } else if ((host.equals("youtube.com") || host.endsWith(".youtube.com")) && "/watch".equals(uri.getPath())
                && uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                if (pair.startsWith("v=")) id = pair.substring(2);
            }
        }
        // Any id length passes here; NewPipe accepts only 11-character ids.
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) throw new ExtractionException("not a YouTube video url: " + url);
        return new YoutubeStreamExtractor(id);
    }
}
