// Stand-in for NewPipe Extractor (served only on JitPack, not reachable here): what the app hands in to do requests.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
