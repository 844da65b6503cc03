// Stand-in for NewPipe Extractor (served only on JitPack, not reachable here): a thumbnail.
package org.schabi.newpipe.extractor;

public class Image {
    private final String url;

    public Image(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
