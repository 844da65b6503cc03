package top.onebook2025.onebookweb.whisper;

/** whisper.cpp ggml models the app offers, with their mirrors and size bounds. */
final class WhisperModelCatalog {

    private static final String[] MIRRORS = {
            "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/",
            "https://hf-mirror.com/ggerganov/whisper.cpp/resolve/main/",
    };

    static final class Model {
        final String id;
        final String fileName;
        /** A complete file is at least this long (a little under the real size). */
        final long minBytes;
        /** A download that grows past this is stopped (a little over the real size). */
        final long maxDownloadBytes;

        Model(String id, String fileName, long minBytes, long maxDownloadBytes) {
            this.id = id;
            this.fileName = fileName;
            this.minBytes = minBytes;
            this.maxDownloadBytes = maxDownloadBytes;
        }

        String[] downloadUrls() {
            String[] urls = new String[MIRRORS.length];
            for (int i = 0; i < urls.length; i++) urls[i] = MIRRORS[i] + fileName;
            return urls;
        }
    }

    static final Model TINY = new Model("tiny", "ggml-tiny.bin", 75_000_000L, 80_000_000L);
    static final Model BASE = new Model("base", "ggml-base.bin", 145_000_000L, 150_000_000L);
    static final Model SMALL = new Model("small", "ggml-small.bin", 480_000_000L, 495_000_000L);
    static final Model[] ALL = {TINY, BASE, SMALL};

    private WhisperModelCatalog() {}

    static Model byId(String id) {
        for (Model m : ALL) {
            if (m.id.equals(id)) return m;
        }
        return null;
    }

    /** Below 6144 MB only tiny, which transcribe would force anyway. */
    static String recommendForRamMb(long ramMb) {
        if (ramMb < 6144) return TINY.id;
        if (ramMb < 12288) return BASE.id;
        return SMALL.id;
    }
}
