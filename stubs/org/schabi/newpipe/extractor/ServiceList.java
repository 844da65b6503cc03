// Stand-in for NewPipe Extractor (served only on JitPack, not reachable here): the services offered.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.services.youtube.YoutubeService;

public final class ServiceList {
    public static final YoutubeService YouTube = new YoutubeService();

    private ServiceList() {}
}
