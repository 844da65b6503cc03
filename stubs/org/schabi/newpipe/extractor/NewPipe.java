// Stand-in for NewPipe Extractor (served only on JitPack, not reachable here): the downloader and localization
// that extractors use.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static Downloader downloader;
    private static Localization localization;

    private NewPipe() {}

    public static void init(Downloader d, Localization l) {
        downloader = d;
        localization = l;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    public static Localization getPreferredLocalization() {
        return localization;
    }
}
